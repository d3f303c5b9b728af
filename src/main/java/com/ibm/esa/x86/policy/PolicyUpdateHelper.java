package com.ibm.esa.x86.policy;

import com.ibm.esa.audit.AuditLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.Platform;

//
// Helper class for updating policy files from downloaded policy files
//
// This class is used by the policy update listeners
//
public class PolicyUpdateHelper {
    
    //
    // Update policy file from download directory.
    //
    public static boolean updatePolicyFile( String policyId, String policyFileName, 
                                            File copyTo ) throws IOException
    {
        // Without force, the file is copied only when the checksums differ.
        return updatePolicyFile( policyId, policyFileName, copyTo, false );
    }

    //
    // Update policy file from download directory.
    //
    public static boolean updatePolicyFile( String policyId, String policyFileName,
                                            File copyTo, boolean force ) throws IOException
    {
        //
        // Updated file to update from in workspace/policies
        //
        File updatePolicyFile = getUpdatedPolicyFile( policyId, policyFileName );
        
        // A missing source or a directory throws rather than returning false. False means only
        // that the files already match.
        if( updatePolicyFile != null && updatePolicyFile.exists() && updatePolicyFile.isFile() ) {
                     
            //
            // Copy the downloaded file over if it differs from the current one
            // or if the copy is forced.
            //
            boolean needToCopy = force || diffrentFiles( updatePolicyFile, copyTo );
            if( needToCopy ) {
                copyFile( updatePolicyFile, copyTo );
                
                // Only existence and length are checked after the copy, not content.
                boolean success = copyTo.exists() && copyTo.length() == updatePolicyFile.length();
                if( !success ) {
                    throw new IOException( "Policy file update failed" );
                }
                return true;
            } else return false;

        } else {    
            //
            // Throw IOException if the updated policy file is not available or
            // is a directory! Caller of this method will handle this exception
            //
            throw new IOException( updatePolicyFile + " not available or not a file" );
        }
    }
        
    //
    // Check if two files are different by using checksum.
    //
    public static boolean diffrentFiles( File file1, File file2 )
                    throws IOException
    {
        if( compareFiles( file1, file2 ) ) {
            return false;
        } else {
            return true;
        }
    }
    
    //
    // Check if two files are the same by using checksum.
    //
    public static boolean compareFiles( File file1, File file2 )
                    throws IOException
    {
        //
        // Compare using CRC
        //
        if(file1 == null && file2 != null) { 
            return false;
        }
        if(file1 != null && file2 == null) { 
            return false;
        }
        if( file1 == null && file2 == null ) { 
            return true; 
        }

        // A missing file keeps checksum 0, the same as an empty file, so a missing file and an
        // empty file compare equal.
        long file1crc = 0;
        long file2crc = 0;
        
        if( file1.exists() ){
            file1crc = computeCheckSum( file1 );
        }
        if( file2.exists() ){
            file2crc = computeCheckSum( file2 );
        }
        
        // Equal CRC32 values are taken as equal files. Different contents with the same CRC are
        // not copied unless forced.
        if( file1crc == file2crc ){
            return true;
        }
        
        return false;
    }

    //
    // Compute CRC value for file
    //
    public static final long computeCheckSum( File file )
                                    throws IOException
    {
        // The file is read in 8192-byte chunks. The stream is closed even when reading fails, and
        // close errors are ignored.
        CRC32 checksumEngine = new CRC32();
        
        InputStream inStrm = null;
        int len = 0;
        byte[] buf = new byte[ 8192 ];
        
        try {
            inStrm = new FileInputStream( file );
            while( ( len = inStrm.read( buf )) > 0 ) {
                checksumEngine.update( buf, 0, len );
            }
        } finally {
            if( inStrm != null ) {
                try {
                    inStrm.close(); 
                } catch (Exception e) {
                    // Ignore    
                }
            }
        }
        return checksumEngine.getValue();
    }

    //
    // Copy file from file1 to file2
    //
    public static void copyFile( File file1, File file2 )
            throws IOException {
                
        if( !file2.exists() ) {
            file2.createNewFile( );
        }
        
        FileChannel src = null;
        FileChannel dst = null;
        
        try {
            src = ( new FileInputStream( file1 ) ).getChannel( );
            // FileOutputStream truncates the target, so a shorter new file leaves no old bytes
            // behind.
            dst = ( new FileOutputStream( file2 ) ).getChannel( );
            // transferFrom may move fewer bytes than requested. A short copy is caught by the
            // length check in updatePolicyFile.
            dst.transferFrom( src, 0, src.size( ) );

        } finally {
            try { if( src != null ) src.close( ); } catch (Exception e) { /* ignore */ }
            try { if( dst != null ) dst.close( ); } catch (Exception e) { /* ignore */ }
        }
    }
    
    private static File policiesRoot = null;
    
    //
    // Policy file parent directory
    //
    public static File getUpdateLocation() {
        // Computed once and cached. Later changes to the instance location are not seen.
        if(policiesRoot == null) {
            //
            // Get workspace
            //
            File workspace =  new File( Platform.getInstanceLocation().getURL().getFile() );                      
            assert(workspace.exists());
            //
            // Downloaded policy files are kept in the "policies" subdirectory of the workspace
            //
            policiesRoot = new File( workspace,  POLICY_UPDATE_DIR );
        }
        
        return policiesRoot;
    }

    //
    // Get file handle to downloaded, possibly updated, policy file
    //
    public static File getUpdatedPolicyFile(String policyId, String policyFileName ) {
        // The file is located only by policyFileName under the policies directory. policyId is not
        // used.
        return new File( getUpdateLocation(), policyFileName );
    }

    private static final String REASON_NOT_FOUND = "not found"; //$NON-NLS-N$
    private static final String REASON_DELETED = "deleted"; //$NON-NLS-N$
    private static final String REASON_FAILED = "failed to download"; //$NON-NLS-N$
    private static final String REASON_UNKNOWN = "unknown"; //$NON-NLS-N$
    //
    // Text for reason code
    //
    public static String getReason( int reasonCode ) {
        // 0 maps to "not found", 1 to "deleted", 2 to "failed to download". Any other code maps to
        // "unknown".
        switch( reasonCode ) {
        case 0:
            return REASON_NOT_FOUND;
        case 1:
            return REASON_DELETED;
        case 2:
            return REASON_FAILED;
        default:
            return REASON_UNKNOWN;
        }
    }
    
    private static final String POLICY_UPDATE_DIR = "policies";

    //
    // Log successful policy update
    //
    public static final void logPolicyUpdateSuccess( String description, String policy ) {
        // The description and policy fill the parameters of the audit message key, in that order.
        AuditLogManager.log(
                "update_installed_new_product", 
                new String[] { 
                    description, 
                    policy
                    });
    }

    //
    // Log failed policy update
    //
    public static final void logPolicyUpdateFailure( String description, String policy ) {
        AuditLogManager.log(
                "update_failed_install_new_product", 
                new String[] { 
                    description, 
                    policy
                    });
    }
    
}
