/*
 * Stand-in for the mail server the email client (002_emailapp) talks to, which cannot be had: a
 * small SyncML-over-HTTP server on the loopback interface (JDK com.sun.net.httpserver), holding
 * accounts and messages in memory, loaded at start from a plain text file (format: see
 * stubs/sample-mail.txt).
 *   java -cp stubs/target/classes mailserver.MailServer PORT MAILFILE
 * It signs accounts in (HTTP 212 with a session cookie whose Max-Age is the session timeout; a
 * wrong password gets status 401, no credentials and no session 407), lists folders and message
 * headers by pages, serves bodies in parts, keeps sent mail in the sender's Sent folder and
 * delivers it to the Inbox of local recipients, and deletes. Every message it gets is one POST
 * of SyncML XML; the session path it gives ("/email/<service>/<token>") is where the client posts
 * afterwards. It also lists an account's distribution lists (a Get of "./lists"), and mail the
 * account sends to one of them reaches the list's local members.
 */
package mailserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MailServer {
    /** Seconds a session lasts after its sign-in. */
    static final int SESSION_SECONDS = 1800;
    private static final String[] FIXED_FOLDERS = {"inbox", "sent"};

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int lastId;

    static final class Account {
        final String address;
        final String password;
        final String name;
        /** Folder key to messages, newest first. */
        final Map<String, List<Message>> folders = new LinkedHashMap<>();
        /** Distribution list address to its members' addresses (separated by spaces). */
        final Map<String, String> lists = new LinkedHashMap<>();

        Account(String address, String password, String name) {
            this.address = address;
            this.password = password;
            this.name = name;
            for (String folder : FIXED_FOLDERS) {
                folders.put(folder, new ArrayList<>());
            }
        }
    }

    static final class Message {
        final String id;
        /** Header lines (From, To, Cc, Subject, Reply-To, Date, Status, Attachments), in order. */
        final Map<String, String> header = new LinkedHashMap<>();
        final String body;

        Message(String id, String body) {
            this.id = id;
            this.body = body;
        }
    }

    static final class Session {
        final Account account;
        /** The client's id of the account (SyncHdr Source LocName at sign-in). */
        final String clientAccountId;
        final long expires;

        Session(Account account, String clientAccountId) {
            this.account = account;
            this.clientAccountId = clientAccountId;
            this.expires = System.currentTimeMillis() + SESSION_SECONDS * 1000L;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java mailserver.MailServer PORT MAILFILE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("mail server stand-in on http://127.0.0.1:" + args[0] + "/sync");
    }

    /** Loads the file and serves on the loopback port (0: any free one); stop() ends it. */
    public static HttpServer start(int port, String mailFile) throws IOException {
        MailServer server = new MailServer();
        server.load(Files.readAllLines(Paths.get(mailFile), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        return http;
    }

    /**
     * "account ADDRESS PASSWORD NAME..." lines, "list ADDRESS LIST-ADDRESS MEMBER..." lines, and
     * "message ADDRESS FOLDER" lines each followed
     * by header lines, an empty line, the body and a line holding only ".".
     */
    private void load(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i).trim().split("\\s+", 4);
            if (words[0].equals("account")) {
                accounts.put(words[1], new Account(words[1], words[2], words.length > 3 ? words[3] : ""));
            } else if (words[0].equals("list")) {
                accounts.get(words[1]).lists.put(words[2], words.length > 3 ? words[3] : "");
            } else if (words[0].equals("message")) {
                Map<String, String> header = new LinkedHashMap<>();
                for (i++; !lines.get(i).isEmpty(); i++) {
                    int colon = lines.get(i).indexOf(':');
                    header.put(lines.get(i).substring(0, colon).trim(), lines.get(i).substring(colon + 1).trim());
                }
                StringBuilder body = new StringBuilder();
                for (i++; !lines.get(i).equals("."); i++) {
                    body.append(body.length() > 0 ? "\n" : "").append(lines.get(i));
                }
                Message message = new Message(String.valueOf(++lastId), body.toString());
                message.header.putAll(header);
                file(accounts.get(words[1]), words[2], message);
            }
        }
    }

    /** Puts the message in the folder (made when new), keeping the newest (by Date) first. */
    private static void file(Account account, String folder, Message message) {
        List<Message> messages = account.folders.computeIfAbsent(folder, key -> new ArrayList<>());
        int at = 0;
        String date = message.header.getOrDefault("Date", "");
        while (at < messages.size() && messages.get(at).header.getOrDefault("Date", "").compareTo(date) > 0) {
            at++;
        }
        messages.add(at, message);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int httpStatus = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Element syncml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(readAll(in))).getDocumentElement();
            Element header = child(syncml, "SyncHdr");
            Element body = child(syncml, "SyncBody");
            String service = text(child(header, "Target"), "LocName");
            String clientAccountId = text(child(header, "Source"), "LocName");
            String path = exchange.getRequestURI().getPath();
            Session session = path.startsWith("/email/") ? sessions.get(path.substring(path.lastIndexOf('/') + 1)) : null;
            if (session != null && session.expires < System.currentTimeMillis()) {
                sessions.remove(path.substring(path.lastIndexOf('/') + 1));
                session = null;
            }
            int headerStatus;
            String token = null;
            Element cred = child(header, "Cred");
            if (cred != null) {
                String[] userSecret = new String(Base64.getDecoder().decode(text(cred, "Data")), StandardCharsets.UTF_8).split(":", 2);
                Account account = accounts.get(userSecret[0]);
                // a resource after the password ("secret/code") is accepted and not checked
                if (account != null && userSecret.length == 2 && (userSecret[1].equals(account.password) || userSecret[1].startsWith(account.password + "/"))) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    session = new Session(account, clientAccountId);
                    sessions.put(token, session);
                    headerStatus = 212;
                    httpStatus = 212;
                } else {
                    session = null;
                    headerStatus = 401;
                }
            } else if (session != null) {
                token = path.substring(path.lastIndexOf('/') + 1);
                headerStatus = 200;
            } else {
                headerStatus = 407;
            }
            StringBuilder xml = new StringBuilder("<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>SyncML/1.1</VerProto>");
            xml.append("<SessionID>").append(text(header, "SessionID")).append("</SessionID><MsgID>").append(text(header, "MsgID")).append("</MsgID>");
            xml.append("<Target><LocURI>").append(escape(text(child(header, "Source"), "LocURI"))).append("</LocURI><LocName>");
            xml.append(escape(session != null ? session.clientAccountId : clientAccountId)).append("</LocName></Target>");
            xml.append("<Source><LocURI>").append(escape(text(child(header, "Target"), "LocURI"))).append("</LocURI></Source></SyncHdr><SyncBody>");
            status(xml, "0", "SyncHdr", null, headerStatus);
            if (session != null) {
                for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element && !node.getNodeName().equals("Final")) {
                        command(xml, session.account, (Element) node);
                    }
                }
                String cookie = "OZ=" + token + (httpStatus == 212 ? "; Max-Age=" + SESSION_SECONDS : "") + "; Path=/email/" + (service.isEmpty() ? "mail" : service) + "/" + token;
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            reply = xml.append("<Final/></SyncBody></SyncML>").toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            httpStatus = 400;
            reply = ("Not a SyncML message: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.syncml+xml");
        exchange.sendResponseHeaders(httpStatus, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Runs one command of the SyncBody (Get or Sync) and writes its Status and its answer. */
    private void command(StringBuilder xml, Account account, Element command) {
        String cmdId = text(command, "CmdID");
        if (command.getNodeName().equals("Get")) {
            String uri = text(child(child(command, "Item"), "Target"), "LocURI");
            if (uri.equals("./folders") || uri.equals("./lists")) {
                status(xml, cmdId, "Get", null, 200);
                xml.append("<Results><CmdRef>").append(cmdId).append("</CmdRef>");
                // a folder's item: its key and its name; a distribution list's: its address and its members
                for (String folder : uri.equals("./lists") ? account.lists.keySet() : account.folders.keySet()) {
                    xml.append("<Item><Source><LocURI>").append(escape(folder)).append("</LocURI></Source><Data>");
                    xml.append(escape(uri.equals("./lists") ? account.lists.get(folder) : Character.toUpperCase(folder.charAt(0)) + folder.substring(1))).append("</Data></Item>");
                }
                xml.append("</Results>");
                return;
            }
            int slash = uri.indexOf('/');
            Message message = slash < 0 ? null : find(account.folders.get(decode(uri.substring(0, slash))), decode(uri.substring(slash + 1, uri.indexOf('?') < 0 ? uri.length() : uri.indexOf('?'))));
            if (message == null) {
                status(xml, cmdId, "Get", null, 404);
                return;
            }
            int offset = Math.min(parameter(uri, "offset", 0), message.body.length());
            int end = Math.min(message.body.length(), offset + parameter(uri, "maxsize", message.body.length()));
            if (offset == 0) {
                // the first part read marks the message read (0 unread -> 1, 2 unread answered -> 3)
                message.header.put("Status", String.valueOf(Integer.parseInt(message.header.getOrDefault("Status", "0")) | 1));
            }
            status(xml, cmdId, "Get", null, 200);
            xml.append("<Results><CmdRef>").append(cmdId).append("</CmdRef><Item><Source><LocURI>").append(escape(uri)).append("</LocURI></Source>");
            xml.append("<Meta><Size>").append(message.body.length()).append("</Size></Meta><Data>").append(escape(message.body.substring(offset, end))).append("</Data></Item></Results>");
        } else if (command.getNodeName().equals("Sync")) {
            String uri = text(child(command, "Target"), "LocURI");
            String folderKey = decode(uri.indexOf('?') < 0 ? uri : uri.substring(0, uri.indexOf('?')));
            List<Message> folder = account.folders.get(folderKey);
            if (folder == null && !folderKey.equals("outbox")) {
                status(xml, cmdId, "Sync", null, 404);
                return;
            }
            status(xml, cmdId, "Sync", null, 200);
            for (Node node = command.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("Add") && folderKey.equals("outbox")) {
                    status(xml, text((Element) node, "CmdID"), "Add", null, send(account, text(child((Element) node, "Item"), "Data")));
                } else if (node.getNodeName().equals("Delete")) {
                    String id = text(child(child((Element) node, "Item"), "Target"), "LocURI");
                    Message message = find(folder, id);
                    status(xml, text((Element) node, "CmdID"), "Delete", id, message != null && folder.remove(message) ? 200 : 211);
                }
            }
            if (folder != null && uri.contains("offset=")) {
                int offset = Math.min(parameter(uri, "offset", 0), folder.size());
                List<Message> page = folder.subList(offset, Math.min(folder.size(), offset + parameter(uri, "maxsize", folder.size())));
                xml.append("<Sync><CmdID>").append(cmdId).append("</CmdID><Source><LocURI>").append(escape(uri)).append("</LocURI></Source>");
                xml.append("<NumberOfChanges>").append(folder.size()).append("</NumberOfChanges>");
                for (Message message : page) {
                    StringBuilder lines = new StringBuilder();
                    message.header.forEach((name, value) -> lines.append(name).append(": ").append(value).append('\n'));
                    xml.append("<Add><Item><Source><LocURI>").append(message.id).append("</LocURI></Source><Data>").append(escape(lines.toString())).append("</Data></Item></Add>");
                }
                xml.append("</Sync>");
            }
        } else {
            status(xml, cmdId, command.getNodeName(), null, 406);
        }
    }

    /**
     * Takes a message text (To, Cc, Bcc, Subject, Reply-To lines, an empty line, the body) from the account:
     * keeps it in its Sent folder and puts a copy in the Inbox of each local recipient (for one of
     * the account's distribution lists: of each local member). An "X-Forward: folder/id" line
     * names a message of the account, whose header lines and body go under the text. Returns 201
     * (added), 400 without a recipient, or 404 when the forwarded message is not there.
     */
    private int send(Account from, String text) {
        int split = text.indexOf("\n\n");
        String head = split < 0 ? text : text.substring(0, split);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : head.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String recipients = String.join(",", fields.getOrDefault("To", ""), fields.getOrDefault("Cc", ""), fields.getOrDefault("Bcc", ""));
        if (recipients.replace(",", "").trim().isEmpty()) {
            return 400;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        String body = split < 0 ? "" : text.substring(split + 2);
        String forward = fields.get("X-Forward");
        if (forward != null) {
            int slash = forward.indexOf('/');
            Message original = slash < 0 ? null : find(from.folders.get(forward.substring(0, slash)), forward.substring(slash + 1));
            if (original == null) {
                return 404;
            }
            StringBuilder forwarded = new StringBuilder(body).append("\n\n---------- Forwarded message ----------\n");
            original.header.forEach((name, value) -> forwarded.append(name.equals("Status") ? "" : name + ": " + value + "\n"));
            body = forwarded.append('\n').append(original.body).toString();
        }
        Message sent = message(from, fields, date, "1", body);
        file(from, "sent", sent);
        for (String one : recipients.split(",")) {
            String address = one.contains("<") ? one.substring(one.indexOf('<') + 1, one.indexOf('>')) : one.trim();
            for (String member : from.lists.getOrDefault(address, address).split("\\s+")) {
                Account to = accounts.get(member);
                if (to != null) {
                    file(to, "inbox", message(from, fields, date, "0", body));
                }
            }
        }
        return 201;
    }

    private Message message(Account from, Map<String, String> fields, String date, String readState, String body) {
        Message message = new Message(String.valueOf(++lastId), body);
        message.header.put("From", from.name.isEmpty() ? from.address : from.name + " <" + from.address + ">");
        for (String name : new String[] {"To", "Cc", "Subject", "Reply-To"}) {
            if (fields.containsKey(name)) {
                message.header.put(name, fields.get(name));
            }
        }
        message.header.put("Date", date);
        message.header.put("Status", readState);
        return message;
    }

    private static Message find(List<Message> folder, String id) {
        if (folder != null) {
            for (Message message : folder) {
                if (message.id.equals(id)) {
                    return message;
                }
            }
        }
        return null;
    }

    private static void status(StringBuilder xml, String cmdRef, String cmd, String targetRef, int code) {
        xml.append("<Status><CmdRef>").append(cmdRef).append("</CmdRef><Cmd>").append(cmd).append("</Cmd>");
        if (targetRef != null) {
            xml.append("<TargetRef>").append(escape(targetRef)).append("</TargetRef>");
        }
        xml.append("<Data>").append(code).append("</Data></Status>");
    }

    private static int parameter(String uri, String name, int fallback) {
        int query = uri.indexOf('?');
        if (query >= 0) {
            for (String pair : uri.substring(query + 1).split("&")) {
                if (pair.startsWith(name + "=")) {
                    return Integer.parseInt(pair.substring(name.length() + 1));
                }
            }
        }
        return fallback;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent();
    }

    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
