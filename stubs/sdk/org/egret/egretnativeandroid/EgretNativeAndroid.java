// Stand-in for Egret's native engine (a renderer and JavaScript host that can't be had here): it runs
// no game. It keeps the interfaces the app registers, lets the game side call one, and keeps what
// the app sends back to the game.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    public interface ExternalInterface {
        void callback(String message);
    }

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    /** The engine the app created last, as the game side sees it. */
    public static EgretNativeAndroid last;

    public final Config config = new Config();
    public final FrameLayout rootFrameLayout;
    public String url;
    public boolean paused;
    private final Map<String, ExternalInterface> interfaces = new HashMap<>();
    /** Each name and message the app sent to the game, in order. */
    public final List<String[]> sentToGame = Collections.synchronizedList(new ArrayList<>());

    public EgretNativeAndroid(Activity activity) {
        rootFrameLayout = new FrameLayout(activity);
        last = this;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        return true;
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        interfaces.put(name, callback);
    }

    /** The game calls an interface the app registered. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.add(new String[] {name, message});
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
