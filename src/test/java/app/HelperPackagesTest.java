/*
 * Robolectric tests of helper packages: a binder proxy and stub pair, loader managers on a
 * ViewModelStore, a media request builder and trace sections. Each test uses public entry points
 * only and checks results through assertions or Robolectric's ShadowTrace.
 */
package app;

import static org.junit.Assert.*;

import android.os.Parcel;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import app.binder.BinderProxy;
import app.binder.BinderStub;
import app.loader.LoaderManager;
import app.loader.LoaderManagerImpl;
import app.media.MediaRequest;
import app.trace.TraceSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class HelperPackagesTest {
    /**
     * Minimal owner for LoaderManager.create: a null lifecycle, and one store so that two managers
     * made from it can be compared.
     */
    static final class Owner implements LifecycleOwner, ViewModelStoreOwner {
        final ViewModelStore store = new ViewModelStore();

        public Lifecycle getLifecycle() {
            return null;
        }

        public ViewModelStore getViewModelStore() {
            return store;
        }
    }

    @Test
    public void proxyTransactsWithStub() throws Exception {
        BinderStub stub = new BinderStub("app.Echo") {
            @Override
            public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
                // The stub answers by writing an exception that carries the request string, and
                // the proxy is expected to rethrow it.
                reply.writeException(new IllegalStateException(data.readString()));
                return true;
            }
        };
        BinderProxy proxy = new BinderProxy(stub, "app.Echo") {};
        Parcel request = proxy.newRequestParcel();
        request.writeString("refused");
        assertEquals("refused", assertThrows(IllegalStateException.class, () -> proxy.transact(1, request)).getMessage());
        // The same stub under another descriptor must refuse with SecurityException, so the two
        // descriptors have to match.
        BinderProxy stranger = new BinderProxy(stub, "app.Other") {};
        assertThrows(SecurityException.class, () -> stranger.transact(1, stranger.newRequestParcel()));
    }

    @Test
    public void loaderManagersOnOneStoreShareTheirModel() {
        Owner owner = new Owner();
        LoaderManagerImpl first = (LoaderManagerImpl) LoaderManager.create(owner);
        // Two managers on one store are expected to share one view model.
        assertSame(first.viewModel, ((LoaderManagerImpl) LoaderManager.create(owner)).viewModel);
        // With no pending calls, checkPending passes.
        first.checkPending();
        assertEquals("LoaderManager{" + Integer.toHexString(System.identityHashCode(first)) + " in Owner{"
                + Integer.toHexString(System.identityHashCode(owner)) + "}}", first.toString());
        first.viewModel.pendingCalls.put(1, "call");
        // A non-null pending entry fails the cast check, both through checkPending and when the
        // store clears its view models.
        assertThrows(ClassCastException.class, first::checkPending);
        assertThrows(ClassCastException.class, owner.store::clear);
    }

    @Test
    public void mediaRequestsKeepTheirType() {
        // With no type set, the default is ImageAndVideo.
        assertSame(PickVisualMedia.ImageAndVideo.INSTANCE, new MediaRequest().getMediaType());
        PickVisualMedia.VisualMediaType images = PickVisualMedia.ImageOnly.INSTANCE;
        MediaRequest.MediaRequestBuilder builder = new MediaRequest.MediaRequestBuilder().setMediaType(images);
        MediaRequest built = builder.build();
        // Rebuilding after setMediaType(null) must leave the earlier request untouched, so build
        // takes the type as it stands at that moment.
        builder.setMediaType(null).build();
        assertSame(images, built.getMediaType());
    }

    @Test
    public void traceSectionsReachAndroidTrace() {
        String kept = "n".repeat(123);
        try (TraceSection section = TraceSection.begin(kept + "n")) {
            // The 124-character name is expected in Trace with "..." appended, 127 characters in
            // all, while the 123-character async name below arrives unchanged.
            assertEquals(kept + "n...", ShadowTrace.getCurrentSections().peek());
        }
        // Closing through try-with-resources ends the section.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        TraceSection.beginAsyncSection(kept, 7);
        assertEquals(kept, ShadowTrace.getCurrentAsyncSections().iterator().next().getSectionName());
        TraceSection.setCounter("frames", 3);
        assertEquals(3, ShadowTrace.getCounters().get(0).getValue());
    }
}
