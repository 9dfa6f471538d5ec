/*
 * Empties a fixed file through its FileChannel, counts down ten seconds, and then prints the
 * channel's current size, so any data written to the file during the countdown is visible.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class test_filechannel
{
    public static void main(String[] args) throws IOException
    {
        
        File p = new File("/home/hadoopuser/hadoop/avatarshare/start-all.sh");
        // The file is opened in "rw" mode because truncating through the channel needs write
        // access.
        RandomAccessFile rp = new RandomAccessFile(p,"rw");
        FileChannel fc = rp.getChannel();
        
        // Cuts the file to zero bytes; the position call then resets the channel to the start.
        fc.truncate(0);
        fc.position(0);
        try {
            int i = 10;
            while(i > 0){
                Thread.sleep(1000);
                System.out.println("==="+i+"===");
                i--;
            }
            
            System.out.println("====before fc.size()======");
            System.out.println("fc.size()="+fc.size());
        } catch (Exception e)
        {
           System.out.println(e.getMessage());
        }
        rp.close();
        
        
        
    }
    
}
