/*
 * Copies a file between the local disk and HDFS, or creates an HDFS directory, on the filesystem
 * named by fs.default.name in the configuration loaded from core-site.xml and hdfs-site.xml. For
 * write, a cFL thread deletes the destination and uploads the local file, while short-lived listF
 * threads store the local and HDFS lengths in shared volatile statics about once a second. The
 * write loop compares those lengths, abandons copies that stall or shrink, and tries at most ten
 * attempts. It logs and exits with status 0 if the lengths already match before copying, or after
 * the second match while polling. The helper constructors also set the shared srcfile and dstfile
 * paths that their run methods read.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class test_hdfs_IO
{
    static {
        // Static initializers run in textual order, so both resources are registered before conf
        // below is constructed and can read fs.default.name from them.
        Configuration.addDefaultResource("core-site.xml");
        Configuration.addDefaultResource("hdfs-site.xml");
    }

    static Configuration conf = new Configuration();
 
    static Path srcfile = null;
    static Path dstfile = null; 
    /**
     * These are written by listF threads and read by the write loop, hence volatile; each stays -1
     * until a listF run stores a value.
     */
    static volatile long localFileLength = -1L;
    static volatile long hdfsFileLength = -1L; 
    static Thread cfl = null ;
    static Thread ls = null;
    /**
     * While this is true, cFL.run waits in three-second steps before copying.
     */
    static boolean lock = false;
    
    public static void main(String[] args)
    {
    	
        // Three arguments are required even for mkdir, which uses only args[1]. For example,
        // "mkdir /a" has two arguments, so it prints the usage text and exits 1. An unknown first
        // word falls through, and the program does nothing.
        if( args.length < 3 )
        {
        	System.out.println("test_hdfs_IO [read <path of hdfs> <path of local fs> |write <path of local fs> <path of hdfs> ] ");
        	System.exit(1);
        }
       if(args[0].equalsIgnoreCase("write")){
    	   write(args[1],args[2]);
       }else if(args[0].equalsIgnoreCase("read")){
    	   read(args[1],args[2]);
       }else if(args[0].equalsIgnoreCase("mkdir")){
    	   mkdir(args[1]);
       }

    }


    
    private static void write(String sfile, String dfile)
    {
    	// b counts polls without growth, success counts length matches across all attempts,
    	// tmphdfsFileSize holds the previous HDFS sample, and i numbers the attempts.
    	int b=0;
    	int success = 0;//write 2 times success , copy done
    	long tmphdfsFileSize = -1L;
    	long delta=0;
    	int i=0;
    	// an interruption restarts the attempts without resetting the counter
    	while(true)
    	{
	    	try
	        {
	        	while(true  )    
	                {
	        		
	        		i++;
	        		// The attempt counter survives interruptions, so at most ten copies are tried
	        		// in total before write gives up with exit status 1.
	        		if(i>10){
	        			break;
	        		}
	        		
	               if(cfl != null)
	               {  
	            	   System.out.println(" cfl.isAlive() ="+cfl.isAlive() );
	            	   System.out.println("cfl.isInterrupted() = "+cfl.isInterrupted());
	            	   
	               }
	               // A new attempt starts only after the previous copy thread has ended.
	               while( cfl != null && cfl.isAlive() ){
	            	   Thread.sleep( 1000 );
	               }
	               
	               ls = new Thread( new listF(sfile,dfile));
	               ls.start();
	               // The one-second sleep gives listF time to store fresh lengths before they are
	               // compared.
	               Thread.sleep( 1000 );
	               // If HDFS already holds as many bytes as the local file, for example 1000 and
	               // 1000, no copy is made, and the attempt number is logged.
	               if(hdfsFileLength == localFileLength){//first copy
	            	   log(dfile, hdfsFileLength, i);
	            	   
	            	   System.exit(0);
	               }
	               ls.interrupt();
	               
	               cfl = new Thread( new cFL(sfile,dfile) );
	               cfl.start();
	               System.out.println("copying!!!!");                        
                    Thread.sleep( 1000 );
                  
	               while( true ){//polling
	  	            	
		               ls = new Thread( new listF(sfile,dfile));
		               ls.start();
		               
		               Thread.sleep( 1000 );
		               
	                   System.out.println("localFileLength = "+localFileLength);
	                   System.out.println("hdfsFileLength = "+hdfsFileLength);
	                   // On the first poll tmphdfsFileSize is -1, so delta is the HDFS length plus
	                   // one. Later, a sample of 8192 after 4096 gives a delta of 4096.
	                   delta = hdfsFileLength - tmphdfsFileSize;
	                   if(hdfsFileLength == localFileLength){
	                	   System.out.println("hdfsFileLength == localFileLength ");
	                	   // success is never reset, so two matches in different attempts also end
	                	   // the copy.
	                	   success++;
	                	   if(success == 2){//two times
	                           log(dfile, hdfsFileLength, i);
	                           
	                		   System.out.println("copy successful!!!!");
	                		   System.exit(0);
	                	   }
	                   }
	                   
		               // Six polls without growth, not necessarily in a row, abandon this copy and
		               // start a new attempt; b is reset so the next attempt gets its own six.
		               if(delta == 0){
		                    Thread.sleep( 3000 );
		                    System.out.println("delta == 0 ,hdfsFileLength="+hdfsFileLength);
		                    b++;
		                    if(b > 5){
		                    	b = 0;
		                    	break;
		                    }
		                    
		                    
		               }else if(delta <= 0){//error
		            	   System.out.println("delta < 0 ,hdfsFileLength="+hdfsFileLength);
		                   break;
		               }else{
		            	   Thread.sleep( 3000 );
		            	   System.out.println("delta > 0 ,hdfsFileLength="+hdfsFileLength); 
		               }
		               ls.interrupt();
		               // The snapshot changes only after a growing poll: a zero poll sets the same
		               // value again and a negative one leaves the loop before this line.
		               tmphdfsFileSize = hdfsFileLength;
		               
	               }//---polling end
	                }//--attempts end
	            // This is reached only when the eleventh attempt is refused.
	            System.exit(1);
	        }
	        catch ( InterruptedException e )
	        {
	            
	            e.printStackTrace();
	        }
    	}



    }//--write end
    
    
    /**
     * Copies an HDFS file to the local path; if the source is missing, it prints a message and
     * exits with status 1.
     */
    private static void read(String sfile, String dfile)
    {
        srcfile = new Path( sfile );
        dstfile = new Path( dfile );
        String uri = conf.get( "fs.default.name" );

        try
        {
            FileSystem fs = FileSystem.get( URI.create( uri ), conf );
            if( !fs.exists( srcfile ) )
            {
                System.out.println( "This file does not exist!!!" );
                System.exit( 1 );
            }
 
            System.out.println( "read "+srcfile.toString() + " " + dstfile.toString() );
            fs.copyToLocalFile( srcfile, dstfile );
            
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

    }//---read end

/**
 * FileOutputStream without append replaces the log each time. writeChars stores two bytes per
 * character, and write(int) keeps only the low eight bits of sumOfTime, which is enough for
 * attempt numbers up to ten.
 */
private static void log(String fileName,long fileSize,int sumOfTime){
	File logFile=new File("/home/hadoopuser/log");
	try
    {
		FileOutputStream fos = new FileOutputStream(logFile);
		DataOutputStream dos = new DataOutputStream(fos);
		dos.writeChars(fileName);
        dos.writeLong(fileSize);
        dos.write(sumOfTime);
        dos.writeChars("\n");
        dos.close();
		fos.close();
		
    }
	catch ( FileNotFoundException e )
    {
        e.printStackTrace();
    }
	catch ( IOException e )
    {
        e.printStackTrace();
    }
}
    
    
    private static void mkdir( String pathofdir )
    {
       
        srcfile = new Path( pathofdir );
        
        // The URI is read from the static conf. The local conf declared next shadows it from there
        // on, so FileSystem.get receives the new instance.
        String uri = conf.get( "fs.default.name" );
       
        Configuration conf = new Configuration();
        String test = conf.get( "fs.default.name" );
        System.out.println( "test = " + test );
       
        try
        {
            FileSystem fs = FileSystem.get( URI.create( uri ), conf );
          
            System.out.println( "mkdir "+srcfile.toString() );
            fs.mkdirs( srcfile );

        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }

    }// mkdir() end 
    

    
    
    
    
/**
 * Upload thread. The constructor also sets the static srcfile and dstfile paths that run uses.
 */
private static class cFL implements Runnable
{
    private String sfile = null;
    private String dfile = null;
    String uri = conf.get( "fs.default.name" );
    FileSystem fs = null;
    /**
     * threadid is shared by every instance and counts constructions, so run prints the current
     * total rather than a per-thread number.
     */
    static int threadid = 0;
    
    public cFL( String sfile, String dfile ){
    	this.sfile = sfile;
    	this.dfile = dfile;
        srcfile = new Path( sfile );
        dstfile = new Path( dfile );
    	threadid++;
        try
        {
           
            // If this fails, fs stays null and run has no filesystem to use.
            fs = FileSystem.get( URI.create( uri ), conf );
           
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
    }
    
    public void run(){
    	while(lock){
 
    		try
            {
    			Thread.sleep(3000);
    			System.out.println("threadid = "+threadid+" waiting ");
            }
            catch ( InterruptedException e )
            {
               
                e.printStackTrace();
            }


    	}
      
        try
        {
            System.out.println( "write "+srcfile.toString() + " " + dstfile.toString() );
            // The destination is deleted first, so the upload starts from zero bytes. While that
            // happens, the HDFS length sampled by listF drops.
            fs.delete( dstfile );
            
            System.out.println("after delete ");
            fs.copyFromLocalFile( srcfile, dstfile );
           
            System.out.println("after write ");
          
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
        
    }

    
    public void stop(){
        try
        {
            fs.close();
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }

    }

  
}

/**
 * Takes one length sample from each side per run: File.length of the local path, and the length of
 * the first status entry that listStatus returns for dstfile.
 */
private static class listF implements Runnable
{
    private String sfile = null;
    private String dfile = null; 
    String uri = conf.get( "fs.default.name" );
    FileSystem fs = null;
    
    public listF( String sfile, String dfile ){
        this.sfile = sfile;
        this.dfile = dfile;
        srcfile = new Path( sfile );
        dstfile = new Path( dfile );
        try
        {
           
            fs = FileSystem.get( URI.create( uri ), conf );
           
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
    }
    

	public void run()
    {
        File localF =new File( sfile );
        // The local length is stored before HDFS is queried, so if the query throws an
        // IOException, hdfsFileLength keeps its earlier value.
        localFileLength = localF.length();
        
       
        try
        {
            FileStatus[] HDFSF = fs.listStatus( dstfile );
            hdfsFileLength = HDFSF[0].getLen();
           
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
        
        
    }
    
    public void stop(){
        try
        {
            fs.close();
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }

    }

    
}


  
/**
 * Deletes dstfile on HDFS when run; its constructor also overwrites the shared static dstfile.
 */
private static class delete implements Runnable
{
    private String dfile = null; 
    String uri = conf.get( "fs.default.name" );
    FileSystem fs = null;
    
    public delete( String dfile ){
        this.dfile = dfile;
        dstfile = new Path( dfile );
      
        try
        {
           
            fs = FileSystem.get( URI.create( uri ), conf );
           
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
    }
    

	public void run()
    {
	    
        try
        {
            fs.delete( dstfile );
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }
     
        
    }
    public void stop(){
        try
        {
            fs.close();
        }
        catch ( IOException e )
        {
           
            e.printStackTrace();
        }

    }

    
}

}//--class end
