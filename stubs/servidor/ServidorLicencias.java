// STAND-IN for the maker's licence and report server (activar-pro, desvincular-pro, reporte).
// It ALWAYS refuses: activation gets 403 with a "detail", release gets "desvinculado": false,
// the report gets "ok": false. It binds 127.0.0.1 only. The app is pointed at it with the
// system property padelscore.servidor=http://127.0.0.1:PORT (unset on a phone).
// By hand: java stubs/servidor/ServidorLicencias.java [port]   (0 or none = any free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ServidorLicencias {

    private final HttpServer server;
    private final AtomicInteger peticiones = new AtomicInteger();

    private ServidorLicencias(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/", this::responder);
    }

    public static ServidorLicencias iniciar(int puerto) throws IOException {
        ServidorLicencias s = new ServidorLicencias(puerto);
        s.server.start();
        return s;
    }

    /** Value for the padelscore.servidor property, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests answered so far. */
    public int peticiones() {
        return peticiones.get();
    }

    public void parar() {
        server.stop(0);
    }

    private void responder(HttpExchange ex) throws IOException {
        peticiones.incrementAndGet();
        ex.getRequestBody().readAllBytes();
        String ruta = ex.getRequestURI().getPath();
        int estado;
        String json;
        if (ruta.equals("/api/activar-pro")) {
            estado = 403;
            json = "{\"detail\": \"Código no válido (servidor de prueba: siempre rechaza).\"}";
        } else if (ruta.equals("/api/desvincular-pro")) {
            estado = 200;
            json = "{\"desvinculado\": false, \"mensaje\": \"No se pudo liberar la licencia (servidor de prueba).\"}";
        } else if (ruta.equals("/reporte/api/reporte")) {
            estado = 403;
            json = "{\"ok\": false, \"mensaje\": \"Reporte rechazado (servidor de prueba).\"}";
        } else {
            estado = 404;
            json = "{\"detail\": \"No encontrado.\"}";
        }
        byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    public static void main(String[] args) throws IOException {
        ServidorLicencias s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence/report server stand-in (always refuses) at " + s.url());
        System.out.println("Start the app with -Dpadelscore.servidor=" + s.url());
    }
}
