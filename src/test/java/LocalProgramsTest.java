/*
 * Runs three programs inside the test JVM by calling their main methods directly. System.out is
 * redirected into a buffer and System.in is replaced with fixed bytes, and both originals are put
 * back after each test. The file-channel test runs its program on a second thread and uses fixed
 * waits to append to the file while the program runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LocalProgramsTest
{
    /**
     * Captured when JUnit creates the instance, before the test swaps the streams.
     */
    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;

    @After
    public void restore()
    {
        System.setOut( stdout );
        System.setIn( stdin );
    }

    private ByteArrayOutputStream captureOut()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer without an explicit flush.
        System.setOut( new PrintStream( out, true ) );
        return out;
    }

    @Test
    public void exeShellPrintsHostsLinesWithDigitsThenOk() throws Exception
    {
        List<String> expected = new ArrayList<>( Arrays.asList( "java execute linux shell command:", "cat /etc/hosts" ) );
        for( String line : Files.readAllLines( Paths.get( "/etc/hosts" ) ) ) {
            if( line.matches( ".*[0-9].*" ) ) {
                expected.add( line );
            }
        }
        expected.add( "Command execute result is OK!" );
        ByteArrayOutputStream out = captureOut();
        test_exe_shell.main( new String[0] );
        // split drops trailing empty strings, so a final newline adds no extra element.
        assertEquals( expected, Arrays.asList( out.toString().split( "\n" ) ) );
    }

    @Test
    public void fileChannelEmptiesFileAndReportsWhatWasAppended() throws Exception
    {
        File file = new File( "/home/hadoopuser/hadoop/avatarshare/start-all.sh" );
        file.getParentFile().mkdirs();
        // The file starts non-empty. Only the seven bytes of "echo 1\n" appended later should be
        // counted, so fc.size()=7 shows the old content was removed.
        Files.write( file.toPath(), "old content of the script\n".getBytes() );
        ByteArrayOutputStream out = captureOut();
        // main runs on its own thread because it keeps running while the test appends. An
        // exception there ends only that thread, and the failure shows up through the output
        // assertions.
        Thread program = new Thread( () -> {
            try {
                test_filechannel.main( new String[0] );
            }
            catch( Exception e ) {
                throw new RuntimeException( e );
            }
        } );
        program.start();
        // Gives the program four seconds to start and empty the file before the append happens.
        Thread.sleep( 4000 );
        try( FileOutputStream append = new FileOutputStream( file, true ) ) {
            append.write( "echo 1\n".getBytes() );
        }
        // Waits at most 20 seconds; the assertions then check whatever has been printed by that
        // point.
        program.join( 20000 );
        assertTrue( out.toString(), out.toString().contains( "===1===" ) );
        assertTrue( out.toString(), out.toString().contains( "fc.size()=7\n" ) );
    }

    @Test
    public void systemInIsReadToItsEnd() throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream( new byte[1050] );
        System.setIn( in );
        test_system_in.main( new String[0] );
        // The input is 1050 zero bytes, and nothing left in the stream means main read to the end.
        assertEquals( 0, in.available() );
    }
}
