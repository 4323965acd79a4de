package standin;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Part of the media session service's stand-in (stubs/; see ShadowSessionHost): each controller is
 * known to the session host under its token, so that the session's metadata reaches it.
 */
@Implements(MediaController.class)
public class ShadowSessionController extends ShadowMediaController {
    @RealObject private MediaController controller;

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        ShadowSessionHost.addController(token, controller);
    }
}
