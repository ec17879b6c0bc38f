// Stand-in for the JavaScript engine of Android's WebView, which Robolectric's WebView does not have: a
// Robolectric shadow of android.webkit.WebView that runs an asset page's scripts on Rhino (Maven Central),
// evaluates javascript: URLs in that page, and offers the objects given to addJavascriptInterface, with their
// @JavascriptInterface methods only. As in a WebView, script loaded while another script runs (a Java method
// called from the page answering through loadUrl) runs after it, on the same thread. Registered for the tests
// and the README's start in src/test/resources/robolectric.properties (shadows=).
package com.solrator.identityGuard.mobilesc.stubs.webkit;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final String TAG = "RhinoWebView";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']");

    @RealObject
    private WebView webView;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();
    private ScriptableObject scope;
    private boolean running;

    @Implementation
    protected void loadUrl(String url) {
        // A javascript: URL runs here synchronously on the calling thread, before loadUrl returns,
        // unlike a WebView, which evaluates it asynchronously; before any asset page has loaded,
        // run drops it.
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()), "javascript:");
            return;
        }
        super.loadUrl(url);
        if (url.startsWith(ASSET_PREFIX)) {
            loadPage(url.substring(ASSET_PREFIX.length()));
        }
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
        // The bridge enters the current page at once, unlike a WebView, where an injected object
        // appears to script only after the next page load.
        if (scope != null) {
            ScriptableObject.putProperty(scope, name, new Bridge(object));
        }
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    // A new page gets a new global scope with the interfaces, then its scripts run in document order
    // (src="..." relative to the page, or inline), then window.onload.
    private void loadPage(String path) {
        String html;
        try {
            html = readAsset(path);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + path, e);
            return;
        }
        Context cx = enter();
        try {
            // The global holds only the standard objects, window (the global itself) and the
            // bridges, with no document or other DOM as a WebView page has, so scripts that touch
            // the DOM fail and are logged.
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "window", scope);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), new Bridge(entry.getValue()));
            }
        } finally {
            Context.exit();
        }
        String base = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
        Matcher m = SCRIPT.matcher(html);
        while (m.find()) {
            Matcher src = SRC.matcher(m.group(1));
            if (src.find()) {
                String file = base + src.group(1);
                try {
                    run(readAsset(file), file);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot load " + file, e);
                }
            } else {
                run(m.group(2), path);
            }
        }
        run("if (typeof window.onload == 'function') window.onload();", path);
    }

    private void run(String script, String source) {
        if (scope == null) {
            return;
        }
        queue.add(new String[]{script, source});
        if (running) {
            return;
        }
        running = true;
        Context cx = enter();
        try {
            String[] next;
            while ((next = queue.poll()) != null) {
                try {
                    cx.evaluateString(scope, next[0], next[1], 1, null);
                } catch (RhinoException e) {
                    Log.e(TAG, "Uncaught " + e.details() + " at " + e.sourceName() + ":" + e.lineNumber() + "\n" + e.getScriptStackTrace());
                }
            }
        } finally {
            Context.exit();
            running = false;
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private String readAsset(String path) throws IOException {
        try (InputStream in = webView.getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // The page's view of a Java object: each @JavascriptInterface method by name, arguments converted to
    // the parameter types as a WebView does (numbers to int/long/double, anything to String or boolean).
    private static final class Bridge extends ScriptableObject {
        private final Object target;

        Bridge(Object target) {
            this.target = target;
        }

        @Override
        public String getClassName() {
            return "JavaBridge";
        }

        @Override
        public Object get(String name, Scriptable start) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return new BridgeMethod(target, name);
                }
            }
            return super.get(name, start);
        }
    }

    private static final class BridgeMethod extends BaseFunction {
        private final Object target;
        private final String name;

        BridgeMethod(Object target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterCount() == args.length) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = convert(args[i], types[i]);
                    }
                    Object result;
                    try {
                        result = method.invoke(target, values);
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "Java exception in " + name, e.getCause());
                        throw Context.reportRuntimeError("Java exception was raised during method invocation");
                    } catch (IllegalAccessException e) {
                        throw Context.reportRuntimeError(e.toString());
                    }
                    return result == null ? Undefined.instance : Context.javaToJS(result, scope);
                }
            }
            throw Context.reportRuntimeError("Method not found: " + name);
        }

        private static Object convert(Object value, Class<?> type) {
            boolean missing = value == null || value == Undefined.instance;
            if (type == String.class) {
                return missing ? null : Context.toString(value);
            } else if (type == boolean.class) {
                return Context.toBoolean(value);
            } else if (type == int.class) {
                return (int) Context.toNumber(value);
            } else if (type == long.class) {
                return (long) Context.toNumber(value);
            } else if (type == double.class) {
                return Context.toNumber(value);
            } else if (type == float.class) {
                return (float) Context.toNumber(value);
            }
            return missing ? null : value;
        }
    }
}
