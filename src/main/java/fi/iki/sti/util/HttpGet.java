/*
 * Fetches one URL and copies its body to standard output, or to a file named after the URL. The
 * constructor finds the URL, chooses the output stream, opens the connection and applies options.
 * doit() then connects, prints the response headers to standard error and copies the body byte by
 * byte.
 */
package fi.iki.sti.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpGet
{
    URL                    url;
    URLConnection          uc;
    BufferedOutputStream   out;
    
    public void doit() throws IOException {
        // No connection when the constructor found no URL
        if(uc == null)
            return;
        uc.connect();

        String s;
	// Starts at 1 because the status line sits at index 0 with no key. Stops at the first missing
	// key.
	for(int i = 1;
            (s = uc.getHeaderFieldKey(i)) != null;
            i++)
            System.err.println(s + ": " + uc.getHeaderField(i));

        int size = uc.getContentLength();
        int i = 0;
        BufferedInputStream  in  = new BufferedInputStream(uc.getInputStream());
        int read;
        while ((read = in.read()) != -1) {
            out.write(read);
            i++;
        }
        out.flush();
        // A length of -1 means none was declared, so no check is made. For example, a declared
        // 1000 with 990 copied warns that it is 10 bytes short.
        if(size != -1 && size != i)
            System.err.println("WARNING: document is " +
                               (size - i) +
                               " bytes short!");
    }

    public HttpGet(String[] args) throws IOException
    {
        // args[0] is the method, so options fill indexes 1 to length-2. When a file name ends the
        // list, this drops by one more.
        int urlpos = args.length - 2;
        out = new BufferedOutputStream(System.out);
        // The URL is the last argument, or the second to last when an output file follows it
        try {
            url = new URL(args[args.length - 1]);
        } catch(MalformedURLException e) {
            try {
                url = new URL(args[args.length - 2]);
                urlpos--;
                out = new BufferedOutputStream(new FileOutputStream(args[args.length - 1]));
            } catch(MalformedURLException | ArrayIndexOutOfBoundsException e1) {
                System.err.println("No URL found!");
                return;
            }
        }
        uc = url.openConnection();
        for(int i = 1; i <= urlpos; i++)
        {
            if(args[i].equals("-nocache"))
            {
                uc.setUseCaches(false);
            }
            else
                System.err.println("Unknown option " + args[i]);
        }
    }
}
