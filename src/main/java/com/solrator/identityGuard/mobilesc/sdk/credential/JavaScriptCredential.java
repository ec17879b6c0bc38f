/*
 * Bridges a smart-card style command protocol, and PIN, signing and browser-authorization
 * requests, to JavaScript running in a WebView page. Each public request builds a javascript: URL
 * or script and posts it to a main-thread Handler. The calling thread then waits on this object's
 * monitor until a reply field (toolkitResponse, response or resetCardResponse) becomes non-null,
 * or until the actionCompleted flag becomes true, or until it is interrupted. processCommand
 * parses colon-separated text commands, sends APDUs through transceiveToolkit and formats replies
 * as prefix:data: strings. getInstance keeps one shared instance; building it blocks until the
 * page has loaded and its script has been initialized for the card.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.KeyContainer;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserUtil;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrayEncoder;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one WebView and the bridge object registered in it, and turns Java calls into script run
 * on the main thread while the calling thread waits on this object. Replies come back through a
 * few shared fields, so each request clears its field before posting and reads the field after the
 * wait.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class JavaScriptCredential {

    private static final String TAG = "JavaScriptSC";

    // Set to true when a load or initialization step finishes. It is cleared before each step so
    // that a completion left over from the previous step is not taken as the new one.
    final AtomicBoolean actionCompleted = new AtomicBoolean();
    // Posts work to the main looper, where the WebView calls are made. Every blocking method here
    // posts and then waits, so a caller on the main thread would keep its own posted work from
    // running.
    final Handler handler = new Handler(Looper.getMainLooper());
    // Bridge object exposed to the page under the name "Android"; it receives this instance when
    // it is constructed.
    final JavaScriptSmartCard javascriptInterface = new JavaScriptSmartCard(this);
    // Raw reply bytes for transceive, transceiveToolkit and sendResponse. Null means the reply is
    // still pending, since each of their wait loops runs until this field is non-null.
    byte[] response;
    // Static and overwritten on every getInstance call, so it holds the context of the most recent
    // caller.
    static Context context;
    private static JavaScriptCredential instance;
    // Assigned in loadCredential when that method runs on the main thread. The posted runnables in
    // this class call loadUrl on it.
    WebView webView;
    // Text reply for the PIN, signing, authenticate and PIV-select requests; null while a request
    // is pending.
    String toolkitResponse;
    // Reply slot for resetCard and resetCardIfPresent; only whether it is non-null matters here.
    String resetCardResponse;
    private String invalidateClearSessionPinsResponse;

    public JavaScriptCredential() {
        super();
    }

    private JavaScriptCredential(Context context, VirtualSmartCard virtualCard) {
        super();
        loadCredential(virtualCard, context);
    }

    // Returns the shared instance, building it on first use, which loads the page and waits for
    // initialization. Later calls only hand the new card to the script and wait again.
    public static JavaScriptCredential getInstance(Context ctx, VirtualSmartCard virtualCard) {
        context = ctx;
        if (instance == null) {
            ThreadLogger.logInfo(TAG, "Creating new JS credential");
            instance = new JavaScriptCredential(ctx, virtualCard);
        } else {
            ThreadLogger.logInfo(TAG, "Existing JS credential");
            instance.initJsInterface(virtualCard);
        }

        // Runs on every call and only after initialization has finished, so FIPS mode and
        // connection type are queued behind the completed setup.
        instance.applyFipsMode();
        instance.setConnectionType();
        return instance;
    }

    // Builds the prefix, then each element encoded with ByteArrayEncoder followed by a colon; a
    // null element becomes an empty field. With prefix P and a list of one array and one null, the
    // result is "P:" + encoded + "::".
    private String joinHexList(String prefix, List<byte[]> list) {
        StringBuilder builder = new StringBuilder(prefix + ":");

        for (byte[] arr : list) {
            if (arr != null) {
                builder.append(ByteArrayEncoder.encode(arr, false, 0)).append(":");
            } else {
                builder.append(":");
            }
        }

        return builder.toString();
    }

    // Formats prefix:data:, leaving the data field empty when arr is null, so joinHex("OK", null)
    // yields "OK::".
    private String joinHex(String prefix, byte[]  arr) {
        String resultString = prefix + ":";

        if (arr != null) {
            resultString += ByteArrayEncoder.encode(arr, false, 0);
        }

        return resultString + ":";
    }

    // Reinitializes the page's script for another card on an existing instance. The flag is
    // cleared before setVirtualCard so that only completion of this step ends the wait; an
    // interruption stops the wait and the method returns as if the step were done.
    private void initJsInterface(VirtualSmartCard virtualCard) {
        actionCompleted.set(false);
        javascriptInterface.setVirtualCard(virtualCard, true);

        // Block until the JavaScript side has finished initializing
        synchronized(this) {
            while (!actionCompleted.get()) {
                try {
                    ThreadLogger.logInfo(TAG, "Waiting for JavaScript code to run");
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "Waiting for JavaScript code to run was interrupted!");
                    break;
                }
            }
        }
    }

    // Logs only the leading characters of the hex form, so the command header is recorded but not
    // its data. It then forwards the full APDU to the page and returns the raw reply.
    private byte[] processApdu(byte[] apdu) {
        String hex = SCUtils.asHex(apdu);
        String cmdLogString = apdu.length > 4 ? hex.substring(0, 10) : apdu.length > 0 ? hex.substring(0, 8) : "";
        ThreadLogger.logInfoArgs(TAG, "Received APDU command: {}", cmdLogString);
        return transceiveToolkit(apdu);
    }

    // Returns the text before the first colon, or the whole string when there is no colon.
    // "COMMAND_APDU:AB:" gives "COMMAND_APDU" and "CONNECT" gives "CONNECT"; ":AB" throws because
    // the command would be empty.
    private String extractCommand(String str) throws Exception {
        String command = "";
        int firstColon = str.indexOf(":");
        if (firstColon == -1) {
            return str;
        }
        if (firstColon == 0) {
            throw new Exception("No encode command found.");
        }
        command = str.substring(0, firstColon);
        return command;
    }

    // Returns the field between the first and second colon, or everything after the first colon
    // when there is no second one. "CMD:AB:" and "CMD:AB" both give "AB", "CMD" gives an empty
    // string, and "CMD:AB:CD" gives "AB" and logs ":CD".
    private String extractArgument(String str) {
        int fc = str.indexOf(":");

        if (fc == -1) {
            return "";
        }

        if (fc > 0 && str.length() == fc) {
            return "";
        }

        String arg = "";
        int lc = str.indexOf(":", fc + 1);
        if (lc == -1) {
            arg = str.substring(fc + 1);
        } else {
            arg = str.substring(fc + 1, lc);
            // True only when something follows the second colon. A single trailing colon, the
            // normal form, is not logged.
            if (lc < (str.length() - 1)) {
                ThreadLogger.logInfoArgs(TAG, "Garbage data: {}", str.substring(lc));
            }
        }

        return arg;
    }


    // Reads the SDK's FIPS setting now but sends it to the page later, on the main thread.
    private void applyFipsMode() {
        boolean isFips140Compliant = SmartCredentialSDK.isFips140Compliant();
        ThreadLogger.logInfo(TAG, isFips140Compliant ? "Enabling FIPS mode." : "Disabling FIPS mode.");
        handler.post(new FipsSupportedRunnable(this, isFips140Compliant));
    }

    // Returns every colon-separated field after the command. "CMD:A:B:C" gives [A, B, C]. Because
    // String.split drops trailing empty strings, "CMD:A:B:" gives [A, B]. A string with no colon
    // gives an empty array.
    private String[] splitArguments(String str) {
        List<String> argList = new ArrayList<>();

        int firstColon = str.indexOf(":");
        if (firstColon == -1) {
            return argList.toArray(new String[0]);
        }
        if (firstColon > 0 && str.length() == firstColon) {
            return argList.toArray(new String[0]);
        }

        String[] args = str.split(":");
        argList.addAll(Arrays.asList(args).subList(1, args.length));

        return argList.toArray(new String[0]);
    }

    // Reads two hex digits per byte, high nibble first, so "9000" becomes {0x90, 0x00}. The length
    // must be even; with an odd length the last pair reads past the end of the string.
    private byte[] hexToBytes(String hex) {
        int len = hex.length();

        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i+=2) {
            bytes[i/2] = (byte) ((Character.digit(hex.charAt(i), 16)  << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }

        return bytes;
    }

    // Asks the page's toolkit to verify the PIN and blocks for its text reply. The PIN is escaped
    // through SCUtils before it goes inside the double-quoted JSON string, which is placed
    // directly in a javascript: URL.
    public String verifyPin(String pin) {
        ThreadLogger.logInfo(TAG, "Begin verify PIN.");
        pin = SCUtils.escapeStringForJavascript(pin, '\"');
        // Cleared before posting so that the wait below ends only on the reply to this request.
        toolkitResponse = null;

        final String json = "{\"pin\": \"" + pin + "\"}";

        final String command = "javascript:SmartcardToolkit.verifyPin(" + json + ")";
        handler.post(new ExecuteScriptRunnable(this, command));

        // Block until the toolkit response arrives
        synchronized(this) {
            // Loops because wait can return before the reply is set. An interruption ends the
            // wait, and the method returns whatever the field holds, possibly null.
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The verify PIN call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }

    // Changes the PIN through the toolkit and blocks for the text reply; both PINs are escaped
    // first. pinType goes into the script as the numeric literal 0x80, and the script is posted
    // through RunCommandRunnable.
    public String changePin(String pin, String newPin) {
        pin = SCUtils.escapeStringForJavascript(pin, '\"');
        newPin = SCUtils.escapeStringForJavascript(newPin, '\"');

        toolkitResponse = null;

        final String command = "javascript:SmartcardToolkit.changePin({\"pin\": \"" + pin + "\", \"pinType\": 0x80, \"newPin\": \"" + newPin + "\"})";

        handler.post(new RunCommandRunnable(this, command));

        // Block until the toolkit response arrives
        synchronized(this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The change PIN call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }

    // Signs with the PIV_AUTH key.
    @SuppressWarnings("SameParameterValue")
    public String signData(byte[] data, String hashAlg) {

        return signData(data,hashAlg,PIVKeyAndCertType.PIV_AUTH);
    }

    // Signs raw data with the key chosen by keyType and blocks for the toolkit's text reply.
    // KeyContainer supplies the key reference and data tag, which are inserted unquoted and so
    // enter the script as literal values. The data goes in as a JSON array of ints, and hashAlg as
    // a quoted string.
    public String signData(byte[] data, String hashAlg,PIVKeyAndCertType keyType) {
        KeyContainer kc = new KeyContainer(keyType);
        String keyReference = kc.getKeyReference();
        String dataTag =kc.getDataTag();

        toolkitResponse = null;

        final JSONArray dataArray = SCUtils.byteArrayToJsonSimpleIntArray(data);

        ThreadLogger.logInfoArgs(TAG, "Signing data with Digest Key {} and Hash Alg {}", keyReference, hashAlg);

        final String json = "{\"data\": " + dataArray + ", " +
                "\"hashAlg\": \"" + hashAlg + "\", " +
                "\"keyReference\":" + keyReference + ", " +
                "\"dataTag\":" + dataTag + "}";

        final String command = "javascript:SmartcardToolkit.signData(" + json + ")";

        // Runs the script by loading the javascript: URL on the main thread; the toolkit reply is
        // then awaited below.
        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(command);
            }
        });

        // Block until the toolkit response arrives
        synchronized(this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The sign data call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }

    // Pushes the SDK's connection type to the page only when it is set; when it is null or empty,
    // nothing is sent.
    public void setConnectionType() {
        String connectionType = SmartCredentialSDK.getConnectionType();
        if (null != connectionType && !connectionType.equals("")) {
            ThreadLogger.logInfoArgs(TAG, "Connection Type set to: {}", connectionType);
            handler.post(new ConnectionTypeRunnable(this, connectionType));
        }
    }

    // Tells the toolkit to drop the browser with this id, passed as a JSON object literal. Nothing
    // waits for a reply, and a JSON error is only logged.
    public void removeAuthorizedBrowser(int id) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put(AuthorizeBrowserUtil.BROWSER_ID, id);
            String jsString = "SmartcardToolkit.removeAuthorizedBrowser( " + jsonObject + ")";
            javascriptInterface.runJavascript(jsString);
        } catch(JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, TAG, "Error removing authorized browser: {}", id);
        }

    }

    // Delivers the result of a browser authorization in one of two ways. For a biometric PIN
    // request it builds raw reply bytes and wakes the thread blocked in sendResponse. Otherwise it
    // sends a JSON result to the page's event callback and wakes no thread.
    public void respondToAuthorizeBrowser(AuthorizeBrowserParams browserParams) {
        if (browserParams.isBioMetricPin())
        {
            ThreadLogger.logInfo("Entrust SC SDK","respondToAuthorizeBrowser is called to respond CmdGenerateSessionPin Command");
            ThreadLogger.logInfo(TAG, "respondToAuthorizeBrowser invoked");
            // Three fixed two-byte values: the reply when building the reply throws, the reply
            // when authorization failed, and the suffix appended after the session PIN on success.
            byte[] exceptionResponse = {(byte) 0x64, (byte) 0x24};
            byte[] failureResponse = {(byte) 0x69, (byte) 0x82};
            byte[] successBytes  = {(byte) 0x90, 0};

            synchronized(this) {
                try {
                    if (browserParams.isSuccessful()) {
                        byte[] data = browserParams.getSessionPin();
                        byte[] command;

                        // The reply is the session PIN followed by the success bytes, so a 4-byte
                        // PIN gives a 6-byte reply ending in 0x90 0x00.
                        command = new byte[data.length +successBytes.length];
                        System.arraycopy(data, 0, command, 0, data.length);
                        System.arraycopy(successBytes, 0, command, data.length, successBytes.length);

                        ThreadLogger.logInfo(TAG, "respondToAuthorizeBrowser :  CmdGenerateSessionPin :  Data responding to CmdGenerateSessionPin.");
                        response = command;
                    } else {
                        response = failureResponse;
                    }
                } catch(Exception e) {
                    ThreadLogger.logErrorArgs(TAG, "respondToAuthorizeBrowser : Exception in respondToAuthorizeBrowser = {}", e.toString());
                    response = exceptionResponse;
                }
                // Wakes one thread waiting on this object; that thread leaves its loop because
                // response is now non-null.
                this.notify();
            }
        }
        else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(AuthorizeBrowserUtil.SUCCESS, browserParams.isSuccessful());
                jsonObject.put(AuthorizeBrowserUtil.PUBLIC_KEY, browserParams.getPublicKey());
                jsonObject.put(AuthorizeBrowserUtil.BROWSER_TYPE, browserParams.getBrowserType());
                jsonObject.put(AuthorizeBrowserUtil.COMPUTER_NAME, browserParams.getComputerName());
                // Timestamp of this reply in milliseconds since the epoch.
                jsonObject.put(AuthorizeBrowserUtil.DATE, new Date().getTime());
                ThreadLogger.logInfoArgs(TAG, "Responding to SSO and result is : {}", jsonObject.toString());
                String jsString = jsonObject.toString();
                // The JSON is passed as a double-quoted JavaScript string argument, so its
                // backslashes and double quotes are escaped first.
                jsString = jsString.replace("\\", "\\\\");
                // Runs after the backslash pass; in the reverse order, the backslashes added here
                // before quotes would themselves be doubled.
                jsString = jsString.replace("\"", "\\\"");
                // The escaped JSON becomes the second string argument of the page's event callback
                // for SCCrypto:authorizeBrowser.
                jsString = "EntrustSC.triggerEventCallback(\"SCCrypto:authorizeBrowser\", \"" + jsString + "\")";
                javascriptInterface.runJavascript(jsString);
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, TAG, "Error responding to SSO");
            }
        }

    }

    // Tells the toolkit whether the PIN is authenticated for the given session, without waiting
    // for a reply; a JSON error is only logged.
    public void setAuthenticatedPin(boolean isAuthenticated, String session) {
        ThreadLogger.logInfoArgs(TAG, "setAuthenticated : Setting PIV Application Pin authenticated for the given the session : {}", session);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("isAuthenticated", isAuthenticated);
            jsonObject.put("session", session);
            String jsString = "SmartcardToolkit.setAuthenticatedPIN( " + jsonObject + ")";
            javascriptInterface.runJavascript(jsString);
        } catch(JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, TAG, "Error setting PIV Application Pin authenticated for the given session {}", session);
        }

    }

    // Starts browser authorization on the main thread and blocks until response is filled, for
    // example by the biometric branch of respondToAuthorizeBrowser. On interruption it returns
    // whatever response holds, which may be null.
    public byte[] sendResponse(boolean isApplet) {
        response = null;
        handler.post(new StartAuthorizeBrowserRunnable(this, isApplet));
        // Block until a response arrives
        synchronized (this) {
            while (response == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The sendResponse call was interrupted!");
                    break;
                }
            }
        }
        return response;
    }

    // Sends an APDU to the page's transceive function as a JSON int array and blocks for the raw
    // reply in response.
    public byte[] transceive(byte[] apdu) {
        response = null;
        final String command = "javascript:EntrustSC.transceive(" + SCUtils.byteArrayToJsonIntArray(apdu) + ")";

        handler.post(new InvokeCommandRunnable(this, command));

        // Block until a response arrives
        synchronized(this) {
            while (response == null) {
                try {
                    ThreadLogger.logInfoArgs(TAG, "transceive thread ID is: {}", Thread.currentThread().getId());

                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The transceive call was interrupted!");
                    break;
                }
            }
        }

        return response;
    }

    // Works like verifyPin but adds pinType "0x00", passed as a string rather than a number, and
    // posts through EvaluateCommandRunnable.
    public String verifyGlobalPin(String pin) {
        ThreadLogger.logInfo(TAG, "Begin verify global PIN.");
        pin = SCUtils.escapeStringForJavascript(pin, '\"');
        toolkitResponse = null;

        final String json = "{\"pin\": \"" + pin + "\", \"pinType\":\"0x00\"}";

        final String command = "javascript:SmartcardToolkit.verifyPin(" + json + ")";

        handler.post(new EvaluateCommandRunnable(this, command));

        // Block until the toolkit response arrives
        synchronized(this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The verify global PIN call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }


    // Sends the escaped unblock response code and new PIN and blocks for the text reply. In this
    // wait an interruption is only logged, and the loop keeps waiting.
    public String unblockPinResponse(String codeEntered, String newPin) {
        codeEntered = SCUtils.escapeStringForJavascript(codeEntered, '\"');
        newPin = SCUtils.escapeStringForJavascript(newPin, '\"');
        toolkitResponse = null;
        final String command = "javascript:SmartcardToolkit.unblockPinResponse({\"response\": \"" + codeEntered + "\", \"newPin\": \"" + newPin + "\"})";

        handler.post(new PostCommandRunnable(this, command));

        synchronized (this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The unblock PIN response call was interrupted.");
                }
            }
        }
        return toolkitResponse;
    }

    // Signs a precomputed hash with the selected key. The request matches signData, except that
    // the bytes go under "hash" and the toolkit's signHash is called.
    public String signHash(byte[] hash, String hashAlg, PIVKeyAndCertType keySelector) {
        final KeyContainer kc = new KeyContainer(keySelector);

        String keyReference = kc.getKeyReference();
        String dataTag = kc.getDataTag();

        ThreadLogger.logInfoArgs(TAG, "Signing hash with Digest Key {} and Hash Alg {}", keyReference, hashAlg);
        toolkitResponse = null;
        final JSONArray hashArray = SCUtils.byteArrayToJsonSimpleIntArray(hash);
        final String json = "{\"hash\": " + hashArray + ", " +
                "\"hashAlg\": \"" + hashAlg + "\", " +
                "\"keyReference\": " + keyReference + ", " +
                "\"dataTag\": " + dataTag + "}";

        final String command = "javascript:SmartcardToolkit.signHash(" + json + ")";

        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(command);
            }
        });

        // Block until the toolkit response arrives
        synchronized(this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The sign hash call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }

    // Posts a card reset and blocks until resetCardResponse is set. The method returns nothing, so
    // the content of the reply is not used.
    public void resetCard() {
        resetCardResponse = null;
        handler.post(new ResetCardRunnable(this));
        synchronized (this) {
            while (resetCardResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The reset call was interrupted!");
                    break;
                }

            }
        }

    }

    // Works like transceive but adds a second "toolkit" argument to the page's transceive call;
    // processCommand sends every APDU through here.
    public byte[] transceiveToolkit(byte[] apdu) {
        response = null;

        final String command = "javascript:EntrustSC.transceive(" + SCUtils.byteArrayToJsonIntArray(apdu) + ", \"toolkit\")";

        handler.post(new ExecuteCommandRunnable(this, command));

        // Block until we have a response
        synchronized (this) {
            while (response == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The transceive call was interrupted!");
                    break;
                }
            }
        }

        return response;
    }

    // Handles one text command of the form COMMAND:ARG:..., matching names without regard to case.
    // APDU commands are decoded, sent through the toolkit and answered as RESPONSE_APDU strings.
    // Connection and exclusive-access commands are acknowledged with "OK::", and abort, blank or
    // unknown commands yield null.
    public String processCommand(String data) throws Exception {
        String command = extractCommand(data);
        ThreadLogger.logInfoArgs(TAG, "Received encode command = {}", command);
        // Holds a single argument for ordinary commands, or every field for the aggregated form.
        String[] argList = new String[]{""};

        if (command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
            argList = splitArguments(data);
            ThreadLogger.logInfoArgs(TAG, "Received aggregated encode command = {} with {} APDUs.", command, argList.length);
        } else {
            argList[0] = extractArgument(data);
        }

        // Decodes the first argument up front; for aggregated commands the loop below decodes
        // every entry again, including this one.
        byte[] wire = ByteArrayEncoder.decode(argList[0]);

        if (command.equalsIgnoreCase("COMMAND_APDU")) {
            byte[] rsp = processApdu(wire);
            return joinHex("RESPONSE_APDU", rsp);
        } else if (command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
            List<byte[]> rv = new ArrayList<>();

            // Stops after the first reply without a success status. In a batch of three where the
            // second fails, two replies are returned and the third APDU is never sent.
            for (int i=0; i<argList.length; i++) {
                String arg = argList[i];
                ThreadLogger.logDebugArgs(TAG, "Index {} encoded: {}", i, arg);
                wire = ByteArrayEncoder.decode(arg);
                byte[] resp = processApdu(wire);
                rv.add(resp);

                if (!SCUtils.isSuccessStatus(resp)) {
                    break;
                }
            }

            return joinHexList("RESPONSE_APDU_AGGREGATED", rv);
        } else if (command.equalsIgnoreCase("ABORT_ENCODING")) {
            return null;
        } else if (command.equalsIgnoreCase("CONNECT")) {
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("DISCONNECT")) {
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("DISCONNECT_AND_RESET")) {
            resetCardIfPresent();
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("BEGIN_EXCLUSIVE")) {
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("END_EXCLUSIVE")) {
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("GET_ATR")) {
            // A fixed ATR string is reported rather than one read from a card.
            String atr = "3BFF1300008131FE4580F9A0000003080000100053454E5429";
            return joinHex("GET_ATR_RSP", hexToBytes(atr));
        } else if (command.equalsIgnoreCase("GET_PROTOCOL")) {
            String p = "*";
            // The protocol is reported as the single character *.
            return joinHex("GET_PROTOCOL_RSP", p.getBytes());
        } else if (command.equalsIgnoreCase("OPEN_LOGICAL_CHANNEL")) {
            String msg = "Logical channels not supported.";
            // Logical channels are refused with an ERROR reply that carries this message through
            // ByteArrayEncoder.
            return joinHex("ERROR", msg.getBytes());
        } else if (command.equalsIgnoreCase("CLOSE_CHANNEL")) {
            return joinHex("OK", null);
        } else if (command.equalsIgnoreCase("GET_CHANNEL_NUMBER")) {
            // Only channel 0 is reported, since opening other channels is refused.
            return joinHex("GET_CHANNEL_NUMBER_RSP", "0".getBytes());
        } else {
            // A blank command is ignored silently; any other unrecognised command is logged before
            // null is returned.
            if (command.trim().equals("") && command.trim().length() == 0) {
                return null;
            }
            ThreadLogger.logErrorArgs(TAG, "Bad encode command: {}", command);
        }
        return null;
    }

    // Authenticates a challenge with a fixed key reference and data tag written straight into the
    // script, then blocks for the text reply. challenge and hashAlgorithm are placed inside quotes
    // as given.
    public String authenticate(String challenge, String hashAlgorithm) {
        toolkitResponse = null;
        final String json = "{\"challenge\": \"" + challenge + "\", " +
                "\"hashAlg\": \"" + hashAlgorithm + "\", " +
                "\"keyReference\": 0x9a, " +
                "\"dataTag\": [0x5f, 0xc1, 0x05]}";

        final String command = "javascript:SmartcardToolkit.authenticate(" + json + ")";

        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(command);
            }
        });

        // Block until the toolkit response arrives
        synchronized(this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The authenticate call was interrupted.");
                    break;
                }
            }
        }
        return toolkitResponse;
    }

    // Resets only when the bridge holds a card. Without one it returns at once instead of posting
    // work and waiting for resetCardResponse.
    public void resetCardIfPresent() {
        if (javascriptInterface.vCard == null) {
            // The card isn't inserted, so simply return
            return;
        }

        resetCardResponse = null;

        handler.post(new ResetToolkitCardRunnable(this));

        synchronized (this) {
            while (resetCardResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The reset call was interrupted!");
                    break;
                }

            }
        }
    }

    // Asks the toolkit to select the PIV applet, blocks for its text reply and logs that reply.
    public String selectPivApplet() {
        ThreadLogger.logInfo("JSI", "Select PIV Applet");
        toolkitResponse = null;
        handler.post(new SelectPivRunnable(this));

        // Block until the toolkit response arrives
        synchronized(this) {
            ThreadLogger.logInfoArgs(TAG, "selectPivApplet thread ID is: {}", Thread.currentThread().getId());
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The select PIV call was interrupted.");
                    break;
                }
            }
        }

        ThreadLogger.logInfoArgs("JSI", "Got the toolkit response: {}", toolkitResponse);
        return toolkitResponse;
    }

    // Requests an unblock challenge and blocks for the text reply; as in unblockPinResponse, an
    // interruption does not end the wait.
    public String unblockPinChallenge()  {
        toolkitResponse = null;
        handler.post(new UnblockPinRunnable(this));

        synchronized (this) {
            while (toolkitResponse == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "The unblock PIN challenge call was interrupted.");
                }
            }
        }
        return toolkitResponse;
    }

    // Loads the page and initializes it for virtualCard in two blocking steps, each ended by
    // actionCompleted. The WebView is built directly when this already runs on the main thread,
    // and otherwise through a posted runnable. If waiting for the page is interrupted, the method
    // returns before the card is handed to the script.
    @JavascriptInterface
    public void loadCredential(VirtualSmartCard virtualCard, Context ctx) {
        ThreadLogger.logInfoArgs(TAG, "Loading credential: {}", "file:///android_asset/www/androidsc.html");

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ThreadLogger.logInfo(TAG, "Loading URL directly on main event thread");
            webView = new WebView(ctx);
            webView.setWebChromeClient(new DefaultChromeClient(this));
            // JavaScript must be enabled before the load, or neither the page's script nor the
            // bridge would run.
            webView.getSettings().setJavaScriptEnabled(true);
            // Registered before loadUrl so that the page's script can reach the bridge as Android
            // once the page has loaded.
            webView.addJavascriptInterface(javascriptInterface, "Android");
            webView.loadUrl("file:///android_asset/www/androidsc.html");
        } else {
            handler.post(new CreateWebViewRunnable(this, ctx));
        }

        // Block until the page is loaded
        synchronized(this) {
            while (!actionCompleted.get()) {
                try {
                    ThreadLogger.logInfo(TAG, "Waiting for page to be loaded");
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "Waiting for page to be loaded was interrupted!");
                    return;
                }
            }
        }

        ThreadLogger.logInfo(TAG, "About to initialize the JS interface.");
        // Cleared so that the page-load completion is not mistaken for completion of the script
        // initialization that follows.
        actionCompleted.set(false);
        javascriptInterface.setVirtualCard(virtualCard, false);

        // Block until the JavaScript side has finished initializing
        synchronized(this) {
            while (!actionCompleted.get()) {
                try {
                    ThreadLogger.logInfo(TAG, "Waiting for JavaScript code to run");
                    this.wait();
                } catch (InterruptedException e) {
                    ThreadLogger.logWarn(TAG, "Waiting for JavaScript code to run was interrupted!");
                    break;
                }
            }
        }
    }

}
