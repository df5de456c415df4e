package host;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jsoup.Jsoup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, on this machine (the JVM's hosts file maps their
 * names to 127.0.0.1): HTTP on port 80 and HTTPS on 443 with a certificate for those names.
 * <ul>
 * <li>/convert/p9.php: the uploaded Word file (field localfile) as a PDF of its text;
 * <li>/convert/convert-pdf-win2.php: the uploaded PDF as a .docx of its text;
 * <li>/uc (docs.google.com): the server list, naming this server's web-to-PDF address;
 * <li>/webtopdf?url=…: the page at url as a PDF of its text, answered as JSON;
 * <li>/api/rest_v1/page/pdf/title (en.wikipedia.org): a PDF naming the article asked for;
 * <li>anything else: the file of that path in the site folder, or a converted result.
 * </ul>
 * The conversions answer an HTML page whose first link downloads the result.
 */
public class Servers {
    static File sSite;
    private static final Map<String, byte[]> RESULTS = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static boolean sStarted;

    static synchronized void start(File site) throws Exception {
        sSite = site;
        if (sStarted) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Servers::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/host/server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", Servers::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        sStarted = true;
    }

    private static void handle(HttpExchange exchange) {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
            if (path.equals("/convert/p9.php")) {
                byte[] word = filePart(exchange);
                String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(word))).getText();
                answerLink(exchange, base, store(pdfOf(text), ".pdf"));
            } else if (path.equals("/convert/convert-pdf-win2.php")) {
                PdfReader reader = new PdfReader(filePart(exchange));
                StringBuilder text = new StringBuilder();
                for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                    text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
                }
                XWPFDocument docx = new XWPFDocument();
                for (String line : text.toString().split("\n")) {
                    docx.createParagraph().createRun().setText(line);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                docx.write(out);
                answerLink(exchange, base, store(out.toByteArray(), ".docx"));
            } else if (path.equals("/uc")) {
                answer(exchange, 200, "application/json", "{\"servers\": [\"http://localhost/\"]}".getBytes());
            } else if (path.equals("/webtopdf")) {
                String url = null;
                for (String parameter : uri.getRawQuery().split("&")) {
                    if (parameter.startsWith("url=")) {
                        url = URLDecoder.decode(parameter.substring(4), "UTF-8");
                    }
                }
                String text;
                try (InputStream in = new URL(url).openStream()) {
                    text = Jsoup.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).text();
                }
                byte[] pdf = pdfOf(text);
                String json = "{\"status\":\"success\",\"url\":\"" + base + "/results/" + store(pdf, ".pdf")
                        + "\",\"size\":" + pdf.length + "}";
                answer(exchange, 200, "application/json", json.getBytes());
            } else if (path.startsWith("/api/rest_v1/page/pdf/")) {
                // This stub answers a PDF holding only the title, with underscores turned to
                // spaces, where Wikipedia's endpoint renders the whole article.
                String title = path.substring("/api/rest_v1/page/pdf/".length()).replace('_', ' ');
                answer(exchange, 200, "application/pdf", pdfOf(title));
            } else if (path.startsWith("/results/") && RESULTS.containsKey(path.substring(9))) {
                answer(exchange, 200, "application/octet-stream", RESULTS.get(path.substring(9)));
            } else {
                File file = new File(sSite, path);
                if (file.isFile()) {
                    answer(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "text/html", Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, "text/plain", "Not found".getBytes());
                }
            }
        } catch (Exception e) {
            try {
                answer(exchange, 500, "text/plain", String.valueOf(e).getBytes());
            } catch (Exception ignored) {
            }
        }
    }

    private static String store(byte[] data, String extension) {
        String name = COUNT.incrementAndGet() + extension;
        RESULTS.put(name, data);
        return name;
    }

    private static void answerLink(HttpExchange exchange, String base, String name) throws Exception {
        String html = "<html><body><a href=\"" + base + "/results/" + name + "\">Download</a></body></html>";
        answer(exchange, 200, "text/html", html.getBytes());
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A PDF of the text, its font embedded whole as a converter's output has it. */
    static byte[] pdfOf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        BaseFont font = BaseFont.createFont("src/main/assets/fonts/Helvetica.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        font.setSubset(false);
        document.add(new Paragraph(text, new Font(font, 12)));
        document.close();
        return out.toByteArray();
    }

    /** The bytes of the request's file part (the one with a filename). */
    private static byte[] filePart(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        int part = latin.indexOf("filename=\"");
        int start = latin.indexOf("\r\n\r\n", part) + 4;
        int end = latin.indexOf("\r\n" + marker, start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }
}
