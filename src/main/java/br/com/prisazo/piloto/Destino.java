/*
 * Checks a URL against the fixed origin; the WebView client calls it with app true for main-frame
 * loads and false for subresources.
 */
package br.com.prisazo.piloto;

import java.net.URI;

/**
 * Um único lugar decide o que o piloto pode abrir: mesmo scheme, host e porta,
 * sem usuário na URL; no quadro principal, só caminhos sob /app, sem escapes
 * e já normalizados.
 */
final class Destino {
    static final boolean LOCAL = false;
    static final String ORIGEM = "https://servidor.example";
    private static final URI base = URI.create(ORIGEM);

    static boolean permite(String valor, boolean app) {
        if (valor == null || valor.indexOf('\\') >= 0) return false;
        try {
            URI uri = URI.create(valor);
            // Raw authorities are compared as text, so an explicit ":443" fails. A relative
            // reference fails too, because its null scheme never matches.
            if (!base.getScheme().equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null ||
                !base.getRawAuthority().equalsIgnoreCase(uri.getRawAuthority())) return false;
            if (!app) return true;
            String caminho = uri.getRawPath();
            // Example: /app/../x normalizes to /x, which differs from the raw path, so it is
            // rejected.
            return ("/app".equals(caminho) || caminho.startsWith("/app/"))
                && !caminho.contains("%") && uri.normalize().getRawPath().equals(caminho);
        } catch (IllegalArgumentException invalido) { return false; }
    }
}
