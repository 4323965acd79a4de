package standin;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the media session service's stand-in (stubs/; see ShadowSessionHost): a controller's
 * transport controls reach its session's callback, on the session's handler, as Android's
 * service would pass them on.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowSessionTransportControls {
    @RealObject private MediaController.TransportControls controls;

    /**
     * Only the controls implemented below reach the session's callback; others such as
     * fastForward, rewind or setRating do not reach it here as they would on Android.
     */
    @Implementation
    protected void play() {
        dispatch("dispatchPlay");
    }

    @Implementation
    protected void pause() {
        dispatch("dispatchPause");
    }

    @Implementation
    protected void stop() {
        dispatch("dispatchStop");
    }

    @Implementation
    protected void skipToNext() {
        dispatch("dispatchNext");
    }

    @Implementation
    protected void skipToPrevious() {
        dispatch("dispatchPrevious");
    }

    @Implementation
    protected void seekTo(long pos) {
        dispatch("dispatchSeekTo", ClassParameter.from(long.class, pos));
    }

    @Implementation
    protected void skipToQueueItem(long id) {
        dispatch("dispatchSkipToItem", ClassParameter.from(long.class, id));
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        dispatch("dispatchPlayFromMediaId",
                ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
    }

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        dispatch("dispatchCustomAction",
                ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
    }

    private void dispatch(String method, ClassParameter<?>... arguments) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        MediaSession session = ShadowSessionHost.sessionFor(controller.getSessionToken());
        if (session == null) {
            return;
        }
        RemoteUserInfo caller = new RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        ClassParameter<?>[] all = new ClassParameter<?>[arguments.length + 1];
        all[0] = ClassParameter.from(RemoteUserInfo.class, caller);
        System.arraycopy(arguments, 0, all, 1, arguments.length);
        ReflectionHelpers.callInstanceMethod(MediaSession.class, session, method, all);
    }
}
