package internal.osp.framework;

import internal.atlaslite.jcce.util.FileUtil;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Class that provides the ability to make temporary backups of files for later recovery.
 *
 */
public class FileBackup implements AutoCloseable {
    /**
     * m_files maps each original file to its copy inside m_dir. It holds at most one entry per
     * original, and that entry is added only after the copy succeeds.
     */
    private final File m_dir;
    private final Map<File, File> m_files = new HashMap<File, File>();
    private final Collection<File> m_forRemoval = new HashSet<File>();
    
    /**
     * Constructs a temporary backup holder in a new directory under the temp directory.
     */
    public FileBackup() {
        File tempDir = ExternalResourcesSupportFactory.getTempDir();
        
        //  find a unique number based on the timestamp
        File dir = null;
        // The directory name comes from the current time in milliseconds. If that name is already
        // taken, the loop sleeps 10 ms so the next attempt gets a different timestamp.
        do {
            long timestamp = System.currentTimeMillis();
            File f = new File(tempDir, "osp_" + timestamp + ".bak");
            if (!f.exists() && f.mkdir()) {
                //  found it.
                dir = f;
            } else {
                //  if nothing was created, the directory cannot be made at all
                if (!f.exists()) {
                    // The loop must not spin forever: if mkdir failed and nothing exists at that
                    // path, the directory can never be created.
                    throw new IllegalStateException("Unable to create backup directory " + f);
                }
                //  otherwise, we need to retry
                try {Thread.sleep(10);} catch (InterruptedException ex) {Thread.interrupted();}
                continue;
            } 
        } while (dir == null);
        
        m_dir = dir;
    }

    protected File getDir() {
        return m_dir;
    }
    
    protected Map<File, File> getFiles() {
        return m_files;
    }
    
    protected Collection<File> getForRemoval() {
        return m_forRemoval;
    }
    
    /**
     * Make a backup of the specified file, if needed.
     * 
     * @param f      the file to back up.
     * 
     * @throws IOException  if the file is not found or if it cannot be copied.
     */
    public void backup(File f) throws IOException {
        // Only the first backup of a file is kept. Later calls for the same file do nothing, so a
        // restore returns the contents as they were at the first call.
        if (!getFiles().containsKey(f)) {
            //  create a file in the backup directory with the same name
            //  as the source file
            File dst = new File(getDir(), f.getName());
            
            //  if that file already exists, find a new filename
            int i = 1;
            // Originals from different directories can share a name. Numbers are tried in order,
            // e.g. "a.txt" becomes "a(1).txt", then "a(2).txt". Because pos must be greater than
            // 0, ".profile" becomes ".profile(1)".
            while (dst.exists()) {
                //  we need to find the extension of the
                //  file so that we can modify the name.
                String name = f.getName();
                int pos = name.lastIndexOf('.');
                String newName;
                if (pos > 0) {
                    //  get the root name of the file
                    newName = name.substring(0, pos) + '(' + (i++) + ')' + name.substring(pos);
                } else {
                    //  the file has no suffix, so we just append
                    newName = name + '(' + (i++) + ')';
                }
                dst = new File(getDir(), newName);
            }
            
            //  copy the source file to the backup
            FileUtil.copy(dst, f);
            // Recorded only after the copy succeeds, so a failed copy leaves no entry and a later
            // call tries again.
            getFiles().put(f, dst);
        }
    }
    /**
     * Registers a file or directory for removal when the backup is restored.
     * 
     * @param file  the file to remove when restoring the backup.
     */
    public void registerForRemoval(File file) {
        if (file != null) {
            getForRemoval().add(file);
        }
    }
    
    /**
     * Restores the specified file to it's backed up state.  
     * This will overwrite any existing contents of the file.
     * 
     * @param f  the file to restore.
     * 
     * @throws IOException  if no backup was found or the file cannot be copied.
     */
    public void restore(File f) throws IOException, FileNotFoundException {
        File backup = getFiles().get(f);
        if (backup != null) {
            FileUtil.copy(f, backup);
        } else {
            throw new FileNotFoundException("No backup found for " + f);
        }
    }
    /**
     * Restores all files to their backed up state;
     * 
     * @throws IOException  if a file cannot be restored or removed.
     */
    public void restore() throws IOException {
        // All files are copied back before any registered removals. The first failure throws and
        // leaves the remaining files and removals undone.
        for (File f : getFiles().keySet()) {
            restore(f);
        }
        for (File f : getForRemoval()) {
            if (f.exists()) {
                // File.delete fails on a non-empty directory, so a directory is emptied first.
                if (f.isDirectory()) {
                    FileUtil.purgeDirectory(f);
                }
                if (!f.delete()) {
                    throw new IOException("Unable to remove " + f);
                }
            }
        }
    }
    
    /**
     * Closes this backup and removes any temporary contents.
     * 
     * @throws IOException  if the temporary files cannot be removed.
     */
    @Override
    public void close() throws IOException {
        // Closing deletes the copies without restoring anything. Call restore before close if the
        // originals must be recovered.
        if (getDir().isDirectory()) {
            FileUtil.purgeDirectory(getDir());
            getDir().delete();
        }
    }
}
