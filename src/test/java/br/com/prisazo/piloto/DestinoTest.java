/*
 * Checks Destino.permite against a table of URLs: with app true the table expects a pass only for
 * https on servidor.example at /app or below, with no user info, port, backslash, dot segment or
 * space; with app false another path on that origin passes and another host does not.
 */
package br.com.prisazo.piloto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DestinoTest {
    private static void check(boolean expected, String url, boolean app) {
        // The message carries the URL and the flag, so a failing row names itself; a null URL
        // prints as "null".
        assertEquals(url + " app=" + app, expected, Destino.permite(url, app));
    }

    @Test public void permiteKeepsToTheOriginAndToNormalizedAppPaths() {
        check(true, "https://servidor.example/app", true);
        check(true, "https://servidor.example/app/rota?x=1", true);
        check(false, "http://servidor.example/app", true);
        check(false, "https://user@servidor.example/app", true);
        check(true, "https://SERVIDOR.EXAMPLE/app", true);
        // The table expects a refusal even though 443 is the default https port.
        check(false, "https://servidor.example:443/app", true);
        check(false, "https://servidor.example/app\\x", true);
        check(false, "/app", true);
        check(false, null, true);
        // /application starts with /app but is refused, so the path must end at /app or go on with
        // a slash.
        check(false, "https://servidor.example/application", true);
        // Percent-encoded dot segments are expected to be refused just as the plain ones below
        // are.
        check(false, "https://servidor.example/app/%2e%2e/x", true);
        check(false, "https://servidor.example/app/../x", true);
        check(false, "https://servidor.example/app/./x", true);
        check(false, "https://servidor.example/a b", true);
        check(true, "https://servidor.example/img/logo.png", false);
        check(false, "https://outro.example/img/logo.png", false);
    }
}
