/*
 * Tests the test_hdfs_IO program by running it in a separate JVM against a single-node
 * MiniDFSCluster on port 9000, which is started once before all tests and shut down after them.
 * Each test prepares its input, either a random local file or a file placed in HDFS through the
 * shared client, and then calls run. It then checks the program's merged output, its exit code,
 * and the resulting bytes in HDFS or on local disk. The exitCode field is only valid after run has
 * returned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs test_hdfs_IO as its own java process, as a user starts it, against an HDFS on localhost:9000.
public class HdfsIOTest
{
    /**
     * Shared by every test in the class; it is built before the first test and shut down after the
     * last.
     */
    private static MiniDFSCluster cluster;
    /**
     * Client for the cluster, used to set up input and to check what the child process wrote,
     * without going through the program.
     */
    private static FileSystem hdfs;

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @BeforeClass
    public static void startHdfs() throws Exception
    {
        // The name node port is fixed at 9000 because the child process is given no address and
        // expects HDFS there. One data node is enough for these small files.
        cluster = new MiniDFSCluster.Builder( new Configuration() ).nameNodePort( 9000 ).numDataNodes( 1 ).build();
        // Blocks until the cluster is serving, so the first test's child process does not connect
        // too early.
        cluster.waitActive();
        hdfs = cluster.getFileSystem();
    }

    @AfterClass
    public static void stopHdfs()
    {
        cluster.shutdown();
    }

    /**
     * Set by each call to run. JUnit makes a new instance per test, so no value carries over from
     * another test.
     */
    private int exitCode;

    private String run( String... args ) throws Exception
    {
        // Uses the same java binary and classpath as the test JVM, so the child can load
        // test_hdfs_IO and the Hadoop classes.
        List<String> command = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java",
                "-cp", System.getProperty( "java.class.path" ), "test_hdfs_IO" ) );
        command.addAll( Arrays.asList( args ) );
        File output = local.newFile();
        // Stderr is merged into stdout, and both go to a temporary file rather than a pipe, so a
        // chatty child cannot block on a full buffer.
        Process p = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( output ).start();
        boolean ended = p.waitFor( 120, TimeUnit.SECONDS );
        // The output is read before the timeout assertion so that, if the child hangs, the failure
        // message shows what it printed. exitValue is reached only when the process has ended.
        String out = new String( Files.readAllBytes( output.toPath() ) );
        assertTrue( out, ended );
        exitCode = p.exitValue();
        return out;
    }

    private File localFile( int size ) throws Exception
    {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: a 70000-byte file is the same on
        // every run.
        new Random( size ).nextBytes( bytes );
        File file = local.newFile();
        Files.write( file.toPath(), bytes );
        return file;
    }

    private static byte[] hdfsBytes( String path ) throws Exception
    {
        try( InputStream in = hdfs.open( new Path( path ) ) ) {
            return in.readAllBytes();
        }
    }

    @Test
    public void mkdirMakesTheFolder() throws Exception
    {
        // Only the folder's existence is checked here, not the output or the exit code.
        run( "mkdir", "/made/dir", "unused" );
        assertTrue( hdfs.getFileStatus( new Path( "/made/dir" ) ).isDirectory() );
    }

    @Test
    public void writeCopiesTheFileAndLogsIt() throws Exception
    {
        File src = localFile( 70000 );
        // The program writes its log under /home/hadoopuser, so that folder must exist before run.
        new File( "/home/hadoopuser" ).mkdirs();
        String out = run( "write", src.getPath(), "/written/f" );
        assertTrue( out, out.contains( "copy successful!!!!" ) );
        assertEquals( 0, exitCode );
        assertArrayEquals( Files.readAllBytes( src.toPath() ), hdfsBytes( "/written/f" ) );

        // The log holds a single record: the HDFS path as two-byte chars, the file length as a
        // long, one byte equal to 1, and a newline char. For "/written/f" that is 20 + 8 + 1 + 2 =
        // 31 bytes, after which read must return -1.
        try( DataInputStream log = new DataInputStream( new FileInputStream( "/home/hadoopuser/log" ) ) ) {
            StringBuilder name = new StringBuilder();
            for( int i = 0; i < "/written/f".length(); i++ ) {
                name.append( log.readChar() );
            }
            assertEquals( "/written/f", name.toString() );
            assertEquals( 70000L, log.readLong() );
            assertEquals( 1, log.readByte() );
            assertEquals( '\n', log.readChar() );
            assertEquals( -1, log.read() );
        }

        // Writing the same file again finds it already copied: success, nothing copied.
        out = run( "write", src.getPath(), "/written/f" );
        assertTrue( out, !out.contains( "copying!!!!" ) );
        assertEquals( 0, exitCode );
    }

    @Test
    public void readCopiesTheHdfsFileToLocal() throws Exception
    {
        File src = localFile( 50000 );
        // The file is placed in HDFS through the client, so this test depends only on the
        // program's read command.
        hdfs.copyFromLocalFile( new Path( src.getPath() ), new Path( "/to/read" ) );
        File dst = new File( local.getRoot(), "copy" );
        run( "read", "/to/read", dst.getPath() );
        assertArrayEquals( Files.readAllBytes( src.toPath() ), Files.readAllBytes( dst.toPath() ) );
    }

    @Test
    public void usageAndMissingFileExitWithOne() throws Exception
    {
        // With a missing local path argument, the program must print its usage line and exit with
        // 1.
        String out = run( "read", "/to/read" );
        assertTrue( out, out.contains( "test_hdfs_IO [read <path of hdfs> <path of local fs>" ) );
        assertEquals( 1, exitCode );

        // The arguments are complete but the HDFS path is absent.
        out = run( "read", "/does/not/exist", new File( local.getRoot(), "none" ).getPath() );
        assertTrue( out, out.contains( "This file does not exist!!!" ) );
        assertEquals( 1, exitCode );
    }
}
