/*
 * Loader callbacks that do nothing: onCreateLoader returns no loader and both result callbacks
 * ignore their arguments.
 */
package accountstore;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public final class EmptyLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    @Override // LoaderCallbacks
    public Loader onCreateLoader(int id, Bundle bundle) {
        return null;
    }

    @Override // LoaderCallbacks
    public void onLoadFinished(Loader loader, Object obj) {
    }

    @Override // LoaderCallbacks
    public void onLoaderReset(Loader loader) {}
}
