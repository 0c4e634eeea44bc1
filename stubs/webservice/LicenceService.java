// Stand-in for the company's licence service (http://licenca.example/), asked by
// futura.android.controle.NroSerieController (POST /nroserie: registers the device serial for a
// client) and melbeTec.controleterminal.ControleUsoTerminal (POST /usoterminal: may this device be
// used by the client), both with the JSON {"cliente_id", "nro_serie", "sistema"}. It always refuses:
// HTTP 403 with {"liberado": false, "mensagem": "..."} naming the client and the serial it was sent.
// Not the company's service.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LicenceService {

    static void serve(HttpServer server) {
        server.createContext("/nroserie", exchange -> refuse(exchange,
                "Número de série %2$s recusado: o cliente %1$s não tem licença para este aparelho."));
        server.createContext("/usoterminal", exchange -> refuse(exchange,
                "Uso do terminal recusado: o aparelho %2$s não está liberado para o cliente %1$s."));
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        JSONObject answer = new JSONObject().put("liberado", false);
        int status = 403;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer.put("mensagem", String.format(message, request.opt("cliente_id"), request.opt("nro_serie")));
        } catch (RuntimeException e) {
            status = 400;
            answer.put("mensagem", "Requisição inválida: " + e.getMessage());
        }
        WebService.reply(exchange, status, "application/json; charset=UTF-8", answer.toString());
    }
}
