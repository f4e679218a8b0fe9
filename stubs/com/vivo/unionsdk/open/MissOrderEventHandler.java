/* Stand-in for com.vivo.unionsdk.open.MissOrderEventHandler (vivo union SDK): hears the missed orders. */
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<?> orderResultInfos);
}
