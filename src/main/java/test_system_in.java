/*
 * Reads standard input in 100-byte chunks, discarding them until end of stream, then closes
 * System.in.
 */
import java.io.IOException;

public class test_system_in {
    public static void main (String [] args) throws IOException
    {
    
    int nbytes;
    byte [] buf = new byte [100];
    try
    {
            while ((nbytes = System.in.read (buf)) >= 0)
               ;
    }
    finally
    {
        System.in.close();   
    }
    
    } 
}
