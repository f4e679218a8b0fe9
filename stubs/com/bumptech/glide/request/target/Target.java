/* Stand-in for com.bumptech.glide.request.target.Target (Glide 4): what a request loads into; SIZE_ORIGINAL asks for the image's own size. */
package com.bumptech.glide.request.target;

public interface Target<R> {
    int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
