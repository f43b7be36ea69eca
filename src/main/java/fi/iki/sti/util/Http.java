/*
 * Command-line entry point that reads the HTTP method from the first argument and, for "get",
 * hands the whole argument array to HttpGet, which fetches the resource; I/O errors are printed to
 * standard error.
 */
package fi.iki.sti.util;

import java.io.IOException;

public class Http
{   
    public static void main(String[] args)
    {
        try
        {
            if(args.length == 0)
            {
                System.out.println("USAGE: method URL [method params...]");
                System.out.println("The only supported method at the moment is \"get\"");
            }
            else
            {
                // The method word is passed along too, so HttpGet reads its options from index 1
                // onward.
                if(args[0].equals("get"))
                    new HttpGet(args).doit();
                else if(args[0].equals("post"))
                    ;
                else
                    System.out.println("Unknon method \"" + args[0] + "\" requested.");
            }
        }
        catch(IOException ex)
        {
            System.err.println(ex);
            ex.printStackTrace();
        }
    }
};
