/*
 * Fetches tasklet jars by URL and keeps a local copy under a directory prefix, so later requests
 * for the same URL open the cached file instead of downloading again. A task URL may carry a
 * fragment after '#'; only the part before it names the jar and keys the cache. A new download
 * first lands in a temporary part file in the prefix directory. It moves to the cache path only
 * once it opens as a jar. Failures are logged and come back as a null result.
 */
package net.evterel.grant.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import net.evterel.util.Logger;
import net.evterel.util.SLogger;

public class TaskletJarCache
{
    public TaskletJarCache()
    {
    }

    public TaskletJarCache(String pathPrefix)
    {
        this.pathPrefix=pathPrefix;
    }

    /**
     * The name is the prefix plus the URL's String hash code, so prefix "." gives
     * ./tasklet<hash>.jar, and a negative hash keeps its minus sign in the file name.
     */
    public String getCachedJarPath(String url)
    {
        return pathPrefix+"/tasklet"+url.hashCode()+".jar";
    }

    public JarFile get(String taskURL)
    {
        JarFile mj=null;
        // Only the first '#'-separated token is used, so the fragment never changes which file is
        // cached; the URL must hold at least one character other than '#', or nextToken throws.
        StringTokenizer st=new StringTokenizer(taskURL,"#");
        String url=st.nextToken();

        // Check local cache
        String cache=getCachedJarPath(url);
        try
        {
            File jarFile=new File(cache);
            if(jarFile.exists())
            { // File already in cache
                mj=new JarFile(jarFile);
            } else
            { // Download file to cache, under a part name until it is whole
                InputStream is=new URL(url).openConnection().getInputStream();
                // The temporary file is created in the prefix directory so the later rename stays
                // inside that one directory.
                File part=File.createTempFile("tasklet",".part",new File(pathPrefix));
                FileOutputStream fos=new FileOutputStream(part);
                int b;
                do
                {
                    b=is.read();
                    if(b>=0)
                    {
                        fos.write(b);
                    }
                } while(b>=0);
                is.close();
                fos.close();
                // A download cut short may end as if whole: only a readable jar takes the cache path.
                new JarFile(part).close();
                part.renameTo(jarFile);
                logger.info("Downloaded tasklet code from "+url);
                mj=new JarFile(jarFile);
            }
        } catch(IOException e)
        {
            logger.error("Can't get tasklet jar file "+url+" : "+e);
        }
        // Null after any IOException, whether it came from the download, the jar check or opening
        // the cached file.
        return mj;
    }

    private String pathPrefix=".";
    private static SLogger logger=Logger.getSLogger("net.evterel.grant");
}
