/*
 * Stand-in for androidx.startup.InitializationProvider (androidx.startup:startup-runtime, an AAR that Maven here
 * can't serve). Android creates it at app start from the manifest; it reads its own meta-data and runs each
 * initializer named there with the value "androidx.startup", each after its dependencies() and each once.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public final class InitializationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA)
                    .metaData;
            Set<Class<?>> initialized = new HashSet<>();
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if ("androidx.startup".equals(metaData.getString(key))) {
                        initialize(Class.forName(key), context, initialized);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Startup failed", e);
        }
        return true;
    }

    private void initialize(Class<?> component, Context context, Set<Class<?>> initialized) throws ReflectiveOperationException {
        // A class already in the set returns at once, so a dependency cycle is skipped silently
        // and an initializer in it may run before its dependency; the library throws a
        // StartupException on a cycle.
        if (!initialized.add(component)) return;
        Initializer<?> initializer = (Initializer<?>) component.getDeclaredConstructor().newInstance();
        for (Class<? extends Initializer<?>> dependency : initializer.dependencies()) {
            initialize(dependency, context, initialized);
        }
        initializer.create(context);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
