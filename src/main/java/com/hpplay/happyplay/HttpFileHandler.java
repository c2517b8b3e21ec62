/*
 * Serves GET requests over HTTP on port 54321: paths ending in .m3u8 are streamed from the
 * daemon's cacheDir, and paths ending in .264 from /mnt/sdcard, each resolved through
 * resolveInside. Other GET paths get a plain Reserved page, errors are reported as status-200 text
 * pages, and non-GET methods get a null response.
 */
package com.hpplay.happyplay;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class HttpFileHandler extends HttpServer {
    private daemonService service;

    public HttpFileHandler(daemonService daemon) {
        super(54321);
        this.service = daemon;
    }

    @Override
    public final Response serve(String url, HttpMethod method, Map header) {
        Response response = null;
        if (method.name().toString().equalsIgnoreCase(HttpMethod.GET.toString())) {
            // The root path is replaced by a language-specific index page; because that name ends
            // in .html, the request then receives the Reserved reply.
            if (url.equals("/")) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    url = "/index_CN.html";
                } else {
                    url = "/index.html";
                }
            }
            if (url.endsWith(".m3u8")) {
                try {
                    // The leading slash is dropped so the path can be appended to a base directory
                    // that already ends in '/'.
                    String path = url.substring(1);
                    File file = resolveInside(service.cacheDir + "/", path);
                    BufferedInputStream mbuffer = new BufferedInputStream(new FileInputStream(file));
                    response = new Response(HttpStatus.OK, "application/vnd.apple.mpegurl", mbuffer, header);
                } catch (FileNotFoundException e) {
                    response = new Response(HttpStatus.OK, "text/html", "FileNotFoundException!!!");
                } catch (IOException e2) {
                    response = new Response(HttpStatus.OK, "text/html", "IOException!!!");
                }
            } else {
                if (url.endsWith(".264")) {
                    try {
                        String path = url.substring(1);
                        File file = resolveInside("/mnt/sdcard/", path);
                        BufferedInputStream mbuffer = new BufferedInputStream(new FileInputStream(file));
                        response = new Response(HttpStatus.OK, "application/octet-stream", mbuffer, header);
                    } catch (FileNotFoundException e3) {
                        response = new Response(HttpStatus.OK, "text/html", "FileNotFoundException!!!");
                    } catch (IOException e4) {
                        response = new Response(HttpStatus.OK, "text/html", "IOException!!!");
                    }
                } else {
                    response = new Response(HttpStatus.OK, "text/html", "Reserved!!!");
                }
            }
        }
        return response;
    }

    /**
     * Joins baseDir and path, canonicalizes both, and accepts the file only if its path starts
     * with the base path plus a separator. For example, base /cache with request ../etc/x.m3u8
     * resolves to /etc/x.m3u8, which fails the /cache/ prefix test and throws
     * FileNotFoundException. The added separator also keeps /cache2/x from matching /cache.
     */
    private static File resolveInside(String baseDir, String path) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(baseDir + path).getCanonicalFile();
        String prefix = base.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        if (!file.getPath().startsWith(prefix)) {
            throw new FileNotFoundException(path);
        }
        return file;
    }
}
