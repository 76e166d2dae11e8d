/*
 * Performs one HTTP GET on the given URL and returns the response body as a string, closing the
 * stream and connection in the finally block whether reading succeeds or throws.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Simple http test.
 */
public class TestHttp {

    public static String connect(String url) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection)Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            is = c.openInputStream();
    
            String s = null;
    
            int len = (int)c.getLength();
            // A length of zero or less, including -1 for an unknown Content-Length, falls back to
            // reading byte by byte until end of stream; each byte becomes one char, so multi-byte
            // text is not decoded.
            if (len <= 0) {
                //Getting content-length failed, read by bytes
                StringBuffer buf = new StringBuffer();
                int read;
                while ((read = is.read()) != -1) {
                    buf.append((char) read);
                }
                s = buf.toString();
            }
            else {
                //We got the length, so read the return data fully
                byte[] data = new byte[len];
                int off = 0;
                // A single read may return fewer bytes than asked, so it loops; an early end of
                // stream stops it, and only the off bytes received are turned into the string with
                // the platform's default encoding.
                while (off < len) {
                    int n = is.read(data, off, len - off);
                    if (n == -1) {
                        break;
                    }
                    off += n;
                }
                s = new String(data, 0, off);
            }
            return s;
        } finally {
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }
}
