package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's media session service under Robolectric (stubs/; used by runs and tests
 * alone). Robolectric has no such service, so a session's callback and metadata reach nobody:
 * this shadow keeps each session with a callback by its token, for ShadowSessionTransportControls,
 * and hands the session's metadata to the controllers made on that token.
 */
@Implements(MediaSession.class)
public class ShadowSessionHost extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    private static final Map<MediaSession.Token, List<MediaController>> controllers = new HashMap<>();

    @RealObject private MediaSession session;

    static MediaSession sessionFor(MediaSession.Token token) {
        return sessions.get(token);
    }

    static void addController(MediaSession.Token token, MediaController controller) {
        controllers.computeIfAbsent(token, key -> new ArrayList<>()).add(controller);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        reflector(SessionReflector.class, session).setCallback(callback, handler);
        sessions.put(session.getSessionToken(), session);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        reflector(SessionReflector.class, session).setMetadata(metadata);
        // Each controller's metadata callbacks run at once, on the calling thread, whereas Android
        // delivers them through the system service on each callback's own handler.
        for (MediaController controller : controllers.getOrDefault(session.getSessionToken(), List.of())) {
            ((ShadowSessionController) Shadow.extract(controller))
                    .executeOnMetadataChanged(metadata);
        }
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sessions.clear();
        controllers.clear();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }
}
