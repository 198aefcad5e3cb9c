package com.meltatra.im.client.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a link in the user's web browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * The desktop browser has no named windows, so target is not used. Throws IOException when
     * the URL is not valid or no browser can be started.
     */
    public static void openURL(String url, String target) throws IOException {
        // Checked first because Desktop.getDesktop and browse throw UnsupportedOperationException
        // where desktop or BROWSE support is missing.
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No web browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            // A malformed URL is reported as an IOException, so callers handle a single exception
            // type.
            throw new IOException("Invalid URL: " + url);
        }
    }
}
