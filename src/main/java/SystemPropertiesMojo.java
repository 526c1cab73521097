/*
 * Maven goal that copies settings into the project's properties. It first stores the
 * local-repository path of the first war dependency as warInstallPath, then loads the acceptance
 * test settings file and stores each of its entries with its ${...} references expanded by
 * getPropertyValue. A missing file or an unset acceptanceTestSettings fails the build.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Reads the location of the property file to set properties specific to the acceptance test. It
 * also searches warInstallPath which is needed to run jetty-runner.
 *
 * @goal properties
 *
 * @phase validate
 */

public class SystemPropertiesMojo
    extends AbstractSystemPropertiesMojo
{
    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        LinkedList warList = findDependencies( project, "war" );

        // Only the first war dependency in declaration order is used; the path is built from the
        // repository layout without checking that the file exists.
        if ( warList.size() > 0 )
        {
            Dependency d = (Dependency) warList.getFirst();

            File installedWar = getDependencyAsFile( d.getGroupId(), d.getArtifactId(), d.getVersion(), d.getType() );

            project.getProperties().setProperty( "warInstallPath", installedWar.getPath() );
        }

        if ( acceptanceTestSettings != null )
        {
            try
            {
                getLog().debug( "acceptanceTestSettings = " + acceptanceTestSettings );

                FileInputStream acceptanceTestSettingsProperties = getResourceAsFileStream( acceptanceTestSettings );

                // A null stream means no resource or test resource directory holds the file;
                // throwing here sends it to the same catch as a failed read.
                if ( acceptanceTestSettingsProperties == null )
                {
                    throw new IOException( "Resource not found: " + acceptanceTestSettings );
                }

                Properties testProperties = new Properties();
                try
                {
                    testProperties.load( acceptanceTestSettingsProperties );
                }
                finally
                {
                    // Closing in finally releases the stream even when load throws.
                    acceptanceTestSettingsProperties.close();
                }

                Iterator i = testProperties.keySet().iterator();
                while ( i.hasNext() )
                {
                    String key = (String) i.next();

                    if ( key != null )
                    {
                        // References are looked up in system properties first, then in the loaded
                        // file, so entries may refer to each other in any order.
                        String value = getPropertyValue( key, testProperties );

                        project.getProperties().setProperty( key, value );

                    }
                }
            }
            catch ( IOException e )
            {
                // Every IOException, including a missing resource, ends with this one message.
                throw new MojoFailureException( "Unable to load: " + acceptanceTestSettings
                    + ". Check if resource is included" );
            }
        }
        else
        {
            throw new MojoFailureException( "acceptanceTestSettings is not set. Please set this variable" );
        }
    }
}
