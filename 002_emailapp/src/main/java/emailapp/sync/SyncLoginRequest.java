/*
 * Runs a login-aware sync client that sends SyncML requests and turns each reply into a dispatched
 * result plus per-account session settings. The constructor builds Base64 credentials from the
 * user name and password, and builds a cookie header once for every instance to share. sendRequest
 * checks loginState, configures a SyncMessageBuilder and hands it to send. onResponse moves
 * loginState on, updates sessionUrl, sessionExpiry and loggedIn, writes them to Settings, and
 * reports one outcome through SyncMessageBuilder.dispatchResult. getLoginParameters reads the same
 * account flags that a successful reply clears, to say which login fields are still missing.
 */
package emailapp.sync;

import emailapp.codec.Base64Encoder;
import emailapp.app.Callback;
import emailapp.common.UrlEncoder;
import emailapp.lang.Lang;
import emailapp.message.SyncMessageBuilder;
import emailapp.net.SyncRequest;
import emailapp.response.ResponseParser;
import emailapp.response.SyncResponse;
import emailapp.settings.Settings;
import emailapp.util.StringUtils;

public final class SyncLoginRequest extends SyncClient {

 /**
  * Request types are compared with equals against these boxed values, so callers may pass any
  * Short with the same value.
  */
 public static final Short REQUEST_TYPE_0 = new Short((short) 0);
 public static final Short HEADERS = new Short((short) 2);
 public static final Short BODY = new Short((short) 3);
 public static final Short SEND = new Short((short) 4);
 public static final Short DELETE = new Short((short) 5);
 public static final Short REQUEST_TYPE_6 = new Short((short) 6);
 public static final Short REQUEST_TYPE_11 = new Short((short) 11);
 public static final Short REQUEST_TYPE_12 = new Short((short) 12);
 public static final Short REQUEST_TYPE_13 = new Short((short) 13);
 public static final Short LOGIN = new Short((short) 14);
 public static final Short REQUEST_TYPE_15 = new Short((short) 15);
 public static final Short REQUEST_TYPE_16 = new Short((short) 16);
 public static final Short REQUEST_TYPE_17 = new Short((short) 17);
 public static final Short REQUEST_TYPE_18 = new Short((short) 18);
 public static final Short REQUEST_TYPE_19 = new Short((short) 19);
 public static final Short REQUEST_TYPE_20 = new Short((short) 20);

 /**
  * When true, a 205 status is kept as a reset whatever acceptReset holds.
  */
 public static boolean handleResetAlways = true;
 /**
  * Reply and request type of the latest 205 status, left for code outside onResponse to act on.
  */
 public SyncResponse resetResponse;
 public Object resetRequestType;
 private String deviceId;
 private String clientInfo;
 private String userName;
 private String credentials;
 private String servicePath;
 /**
  * Static, so the first constructor builds it and every later instance and request reuses it.
  */
 private static String cookieHeader = null;

 protected final Account createAccount(String name, String url, int timeout, boolean secure) {
  return new Account(name, url, 10, false);
 }

 /**
  * Also refreshes loggedIn from Settings as a side effect. Slots hold account, service path,
  * device id, credentials (empty once logged in), client info, session URL and the missing-fields
  * marker.
  */
 public final String[] getLoginParameters() {
  String[] params = new String[7];
  int accountIndex = Settings.findAccount(this.accountId);
  this.loggedIn = Settings.isLoggedIn(accountIndex);
  // Examples: no account gives ";userId,pwd"; flag 2 gives ";cached"; flags 0 and 1 give
  // ";userId,pwd"; only flag 1 gives ";pwd"; no flags give "".
  String missing = "";
  if (accountIndex == -1) {
   missing = ";userId,pwd";
  } else {
   if (Settings.isFlagSet(accountIndex, 2)) {
    missing = "cached";
   } else {
    if (Settings.isFlagSet(accountIndex, 0)) {
     missing = missing + "userId";
    }
    if (Settings.isFlagSet(accountIndex, 1)) {
     if (missing.length() > 0) {
      missing = missing + ",";
     }
     missing = missing + "pwd";
    }
   }
   if (missing.length() > 0) {
    missing = ";" + missing;
   }
  }
  String auth = !this.loggedIn ? this.credentials : "";
  params[0] = this.accountId;
  params[1] = this.servicePath;
  params[2] = this.deviceId;
  params[3] = auth;
  params[4] = this.clientInfo;
  params[5] = this.sessionUrl;
  params[6] = missing;
  return params;
 }

 /**
  * The request argument is cast to the reply, and every path ends in one dispatchResult call,
  * except state 1, which drops the reply.
  */
 protected final void onResponse(int code, SyncRequest request, Object requestType, SyncMessageBuilder builder) {
  try {
   SyncResponse response = (SyncResponse) request;
   if (this.loginState == 1) {
    return;
   }
   // A reply to a login-group request while in state 2 completes the login phase (state 3).
   if ((this.loginState == 2) && (requestType.equals(LOGIN) || requestType.equals(REQUEST_TYPE_15) || requestType.equals(REQUEST_TYPE_20) || requestType.equals(REQUEST_TYPE_16) || requestType.equals(REQUEST_TYPE_17) || requestType.equals(REQUEST_TYPE_18))) {
    this.loginState = 3;
   }
   // Codes of 2000 and above, or no reply, are transport failures; only NO_CONNECTION keeps its
   // own code and message, all others report 2003.
   if (code >= 2000 || response == null) {
    if (code == SyncRequest.NO_CONNECTION) {
     SyncMessageBuilder.dispatchResult(code, Lang.getString(115), null, requestType, builder);
     return;
    }
    SyncMessageBuilder.dispatchResult(2003, Lang.getString(89), null, requestType, builder);
    return;
   }
   // A reply for another account is reported as 2005 and changes no state.
   if (!response.getAccountId().equals(this.accountId)) {
    SyncMessageBuilder.dispatchResult(2005, Lang.getString(89), response, requestType, builder);
    return;
   }
   String headers = response.getHeaders();
   String pathParts[] = null;
   // Element 1 of the found path is the session URL; an empty one clears sessionUrl rather than
   // keeping the old value.
   if (!StringUtils.isEmpty((pathParts = SyncResponse.findPath("/email/" + this.servicePath, headers))[1])) {
    this.sessionUrl = pathParts[1];
   } else {
    this.sessionUrl = "";
   }
   short status = response.getSyncStatus();
   // Only HTTP 212 carries a session timeout, in seconds: "600" becomes 600000 ms added to now.
   // Missing or unparsable values keep Long.MAX_VALUE, stored unchanged so adding the current time
   // cannot overflow.
   if (response.getHttpStatus() == 212) {
    String timeoutValue = response.sessionTimeout;
    long timeout = Long.MAX_VALUE;
    if (timeoutValue != null) {
     try {
      // the server sends seconds
      timeout = Long.parseLong(timeoutValue) * 1000L;
     }
     catch (NumberFormatException ignored) {}
    }
    if (timeout != Long.MAX_VALUE) {
     this.sessionExpiry = System.currentTimeMillis() + timeout;
    } else {
     this.sessionExpiry = timeout;
    }
   }
   // 401 and 407 are the only statuses treated as a failed login.
   if (status != 407 && status != 401) {
    this.loggedIn = true;
   } else {
    this.loggedIn = false;
   }
   int accountIndex = Settings.findAccount(this.accountId);
   boolean hasAccount = accountIndex != -1;
   if (hasAccount) {
    // On failed login the session is marked inactive (slot 18 "0") and its expiry (slot 16) set
    // one millisecond in the past before reporting the status.
    if (!this.loggedIn) {
     Settings.setValue(accountIndex, 18, "0", false);
     long expired = System.currentTimeMillis() - 1L;
     Settings.setValue(accountIndex, 16, String.valueOf(expired), true);
     SyncMessageBuilder.dispatchResult(status, SyncResponse.statusMessage(status), response, requestType, builder);
     return;
    }
    // With slot 7 set to "1", the stored session is only renewed by a 212 reply; otherwise it is
    // active only while sessionExpiry is still in the future.
    boolean keepSession = "1".equals(Settings.getValue(accountIndex, 7));
    if (keepSession) {
     if (response.getHttpStatus() == 212) {
      Settings.setValue(accountIndex, 18, "1", false);
      Settings.setValue(accountIndex, 16, String.valueOf(this.sessionExpiry), false);
     }
    } else {
     if (this.sessionExpiry > System.currentTimeMillis()) {
      Settings.setValue(accountIndex, 18, "1", false);
      Settings.setValue(accountIndex, 16, String.valueOf(this.sessionExpiry), false);
     } else {
      Settings.setValue(accountIndex, 18, "0", false);
      long expired = System.currentTimeMillis() - 1L;
      Settings.setValue(accountIndex, 16, String.valueOf(expired), false);
     }
    }
    Settings.setValue(accountIndex, 15, this.sessionUrl, false);
    // Slot 14 is an integer bit set; a remember-credentials reply adds bit 2, e.g. 5 becomes 7,
    // and a set bit is left alone.
    int flags = Settings.toInt(Settings.getValue(accountIndex, 14), 0);
    if (response.rememberCredentials && (flags & 2) == 0) {
     Settings.setValue(accountIndex, 14, String.valueOf(flags | 2), false);
    }
    // Clearing flags 0–2 makes getLoginParameters report nothing missing on the next login.
    Settings.setFlag(accountIndex, 0, false);
    Settings.setFlag(accountIndex, 1, false);
    Settings.setFlag(accountIndex, 2, false);
   }
   // The reset is dispatched and remembered before settings are committed; without an account
   // there is nothing to commit.
   if (status == 205 && (handleResetAlways || this.acceptReset)) {
    this.resetResponse = response;
    this.resetRequestType = requestType;
    SyncMessageBuilder.dispatchResult(205, SyncResponse.statusMessage(status), response, requestType, builder);
    if (hasAccount) {
     this.commitSettings();
    }
    return;
   }
   if (status == 405) {
    SyncMessageBuilder.dispatchResult(405, SyncResponse.statusMessage(status), response, requestType, builder);
    if (hasAccount) {
     this.commitSettings();
    }
    return;
   }
   // For HTTP 200, 212 or 205 each Status element is recorded by its CmdRef; non-numeric Data is
   // stored as -1, and success is dispatched as code 0 with no message.
   if (response.getHttpStatus() == 200 || response.getHttpStatus() == 212 || response.getHttpStatus() == 205) {
    // collect the status code of every command in the reply
    ResponseParser parser = new ResponseParser();
    String body = response.getBody();
    while (SyncResponse.nextElement(body, parser.offset, "Status", parser)) {
     String cmdRef = SyncResponse.getElementText(parser.element, "CmdRef");
     short commandStatus;
     try {
      commandStatus = (short) Integer.parseInt(SyncResponse.getElementText(parser.element, "Data"));
     }
     catch (NumberFormatException e) {
      commandStatus = -1;
     }
     response.addStatus(cmdRef, commandStatus);
    }
    SyncMessageBuilder.dispatchResult(0, null, response, requestType, builder);
    if (hasAccount) {
     this.commitSettings();
    }
    return;
   } else {
    // Any other HTTP status reports the sync status and its message.
    SyncMessageBuilder.dispatchResult(status, SyncResponse.statusMessage(status), response, requestType, builder);
    if (hasAccount) {
     this.commitSettings();
    }
    return;
   }
  }
  catch (Exception e) {
   try {
    SyncMessageBuilder.dispatchResult(code, Integer.toString(code), null, requestType, builder);
   }
   catch (Exception ignored) {
    return;
   }
  }
 }

 public final void sendRequest(SyncItem[] items, Object requestType, Callback callback) {
  // In state 1 only login-group requests pass, and sending one moves the state to 2; other
  // requests are silently dropped.
  if (this.loginState == 1) {
   if (!requestType.equals(LOGIN) && !requestType.equals(REQUEST_TYPE_15) && !requestType.equals(REQUEST_TYPE_20) && !requestType.equals(REQUEST_TYPE_16) && !requestType.equals(REQUEST_TYPE_17) && !requestType.equals(REQUEST_TYPE_18) && !requestType.equals(REQUEST_TYPE_19)) {
    return;
   } else {
    this.loginState = 2;
   }
  }
  // Every request shares the static cookie header, and the target, source and request URL are all
  // serverUri.
  SyncMessageBuilder builder = new SyncMessageBuilder(items, this, requestType, this.getTransport(), callback);
  builder.addHeader("x-rel", "2.1");
  String uri = this.serverUri;
  builder.requestKind = 1;
  builder.maxRetries = 2;
  builder.cookie = cookieHeader;
  builder.url = uri;
  builder.sessionId = this.sessionId;
  builder.responseKind = builder.requestKind;
  builder.commandId = 0;
  builder.messageId = this.messageId;
  builder.contentType = "application/vnd.syncml+xml";
  builder.keepAlive = false;
  builder.keepAlive = true;
  builder.targetUri = uri;
  builder.sourceUri = uri;
  this.send(builder);
 }

 /**
  * A stored value in slot 6 of the current account replaces the password, and a non-empty resource
  * is appended after "/": user "a", secret "b", resource "r" encode "a:b/r".
  */
 public final void updateCredentials(String value, String resource) {
  super.updateCredentials(value, resource);
  // Credentials are emptied only when both user name and password are empty.
  if (StringUtils.isEmpty(this.userName) && StringUtils.isEmpty(this.password)) {
   this.credentials = "";
  } else {
   String secret = this.password;
   String stored = Settings.getValue(Settings.getCurrentAccount(), 6);
   if (!StringUtils.isEmpty(stored)) {
    secret = stored;
   }
   if (!StringUtils.isEmpty(resource)) {
    secret = secret + "/" + resource;
   }
   this.credentials = Base64Encoder.encode((this.userName + ":" + secret).getBytes());
  }
 }


 /**
  * The base class always receives 3 as its type value, whatever accountType is passed.
  */
 public SyncLoginRequest(String accountId, String serverUri, short serviceType, String deviceId,
                         String userName, String loginUrl, String host, String hostPort,
                         String path, String clientInfo, String proxy, short accountType,
                         UrlEncoder urlEncoder, Callback callback,
                         boolean secure, String realm, SyncMessageSpec spec) {

  super(accountId, serverUri, serviceType, loginUrl, host, hostPort, path, proxy, (short) 3, urlEncoder, callback,
        secure, realm, spec);
  this.deviceId = deviceId;
  this.clientInfo = clientInfo;
  this.servicePath = UrlEncoder.toPath(serviceType);
  // An empty user name falls back to the inherited defaultUserName.
  this.userName = StringUtils.isEmpty(userName) ? this.defaultUserName : userName;
  // Unlike updateCredentials, both a user name and a password are needed here.
  if (!StringUtils.isEmpty(this.userName) && !StringUtils.isEmpty(this.password)) {
   this.credentials = Base64Encoder.encode((this.userName + ":" + this.password).getBytes());
  } else {
   this.credentials = "";
  }
  if (cookieHeader == null) {
   // built once from the stored entries and shared by all requests
   String values[] = new String[Settings.getEntryCount()];
   String entries[][] = Settings.getEntries();
   // Takes element 1 of each stored entry; null entries leave a null in values.
   for (int i = 0; i < values.length; i++) {
    String entry[] = entries[i];
    if (entry != null) {
     values[i] = entry[1];
    }
   }
   cookieHeader = CookieBuilder.build("ozdata", "OZ=", "Max-Age=", values, false);
  }
 }
}
