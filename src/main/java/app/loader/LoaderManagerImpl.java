/*
 * Binds a lifecycle owner to a LoaderViewModel held in that owner's ViewModelStore.
 * ViewModelProvider returns the model already stored for the class, so managers built on the same
 * store share one model and its pendingCalls and started state. LoaderManagerImpl keeps no loader
 * state of its own: checkPending only delegates to the model, and toString only describes the
 * owner.
 */
package app.loader;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.DebugUtils;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import support.Casts;

public class LoaderManagerImpl extends LoaderManager {
    public final LifecycleOwner lifecycleOwner;
    public final LoaderViewModel viewModel;

    public static class LoaderViewModel extends ViewModel {
        /**
         * Ignores the requested class and always builds a LoaderViewModel, which is the only class
         * obtain asks for.
         */
        public static final ViewModelProvider.Factory FACTORY = new ViewModelProvider.Factory() {
            @Override
            public ViewModel create(Class cls) {
                return new LoaderViewModel();
            }
        };
        public SparseArrayCompat pendingCalls = new SparseArrayCompat();
        public boolean started = false;

        public LoaderViewModel() {
        }

        /**
         * Returns the existing instance in the store if one is there, and creates one through
         * FACTORY only on first use.
         */
        public static LoaderViewModel obtain(ViewModelStore store) {
            return new ViewModelProvider(store, FACTORY).get(LoaderViewModel.class);
        }

        @Override
        public void onCleared() {
            super.onCleared();
            // With no pending entries, clearing ends normally.
            if (this.pendingCalls.size() <= 0) {
                this.pendingCalls.clear();
                return;
            }
            // a pending entry is not expected here and ends in an exception
            Casts.check(this.pendingCalls.valueAt(0));
            throw null;
        }

        public void checkPending() {
            if (this.pendingCalls.size() <= 0) {
                return;
            }
            // a pending entry is not expected here and ends in an exception
            Casts.check(this.pendingCalls.valueAt(0));
            throw null;
        }
    }

    public LoaderManagerImpl(LifecycleOwner owner, ViewModelStore store) {
        this.lifecycleOwner = owner;
        this.viewModel = LoaderViewModel.obtain(store);
    }

    @Override
    public void checkPending() {
        // The check runs against the shared model, not against per-manager state.
        this.viewModel.checkPending();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        // The identity hash tells apart managers whose owners give the same class tag.
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        DebugUtils.buildShortClassTag(this.lifecycleOwner, sb);
        sb.append("}}");
        return sb.toString();
    }
}
