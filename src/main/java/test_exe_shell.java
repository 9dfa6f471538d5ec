/*
 * Runs a shell command as a child process, prints only the output lines that contain at least one
 * digit, and then reports whether the process exited with status zero.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class test_exe_shell {
    public static void main( String[] args ) throws IOException, InterruptedException {
        System.out.println("java execute linux shell command:");
        String command="cat /etc/hosts";
        String command1="cat /etc/hosts | grep \"avatarnode0\" | awk '{print $1}'";

        System.out.println(command);
        // Runtime.exec(String) splits the string on whitespace and starts cat directly, with no
        // shell, so pipes and quotes would not be interpreted.
        Process p = Runtime.getRuntime().exec( command );
        BufferedReader inputBufferedReader = new BufferedReader( new InputStreamReader(p.getInputStream()) );
        String line = null;
        Pattern pa = Pattern.compile("[0-9]");
        while( (line=inputBufferedReader.readLine()) != null ) {
           if(pa.matcher(line).find()){
              System.out.println( line );
           }
           
        }
        if( p.waitFor() == 0 ) {
           System.out.println("Command execute result is OK!");
        }
        else {
           System.out.println("Command execute result is fail......");
        }    
    }
}
