import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.resources.ReflectionProperties;
import org.apache.maven.project.MavenProject;

/**
 * Super class of the real SystemPropertiesMojo.
 * 
 */

public class AbstractSystemPropertiesMojo
    extends AbstractMojo
{
    /**
     * The location where the settings file is located. It is looked up relative to the resource
     * and test resource directories of the project.
     * 
     * @parameter expression="${acceptanceTestSettings}"
     * @required
     */
    protected String acceptanceTestSettings;

    /**
     * The current project.
     * 
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     * Resource-list of a maven project.
     */
    protected List resources;

    /**
     * TestResource-list of a maven project.
     */
    protected List testResources;

    /**
     * The path to the local repository installation.
     * 
     * @parameter expression="${localRepository}"
     * @required
     * @readonly
     */
    protected ArtifactRepository localRepository;

    /**
     * The artifact factory to construct artifact's representations.
     * 
     * @component
     * @required
     * @readonly
     */
    protected ArtifactFactory artifactFactory;

    /**
     * Left empty so that only the subclass carries the goal; the helpers below are shared.
     */
    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        // empty implementation, the work is done in SystemPropertiesMojo
    }

    /**
     * Opens the first file with the given name found in the resource or test resource directories.
     * 
     * @param resourceName
     *            The file name relative to a resource directory
     * @return a stream on the file, or null if it is not found
     */
    protected FileInputStream getResourceAsFileStream( String resourceName )
        throws FileNotFoundException
    {
        // Main resource directories are searched before test resource directories, so a file
        // present in both is taken from the main resources. The lists are also kept in the fields.
        resources = project.getResources();

        for ( int i = 0; i < resources.size(); i++ )
        {
            Resource r = (Resource) resources.get( i );
            File f = new File( r.getDirectory() + "/" + resourceName );

            // The first directory in list order that holds the file wins; later matches are
            // ignored.
            if ( f.exists() )
                return new FileInputStream( f );
        }

        testResources = project.getTestResources();

        for ( int i = 0; i < testResources.size(); i++ )
        {
            Resource r = (Resource) testResources.get( i );
            File f = new File( r.getDirectory() + "/" + resourceName );

            if ( f.exists() )
                return new FileInputStream( f );
        }

        // Callers must check for null; a missing file is not an exception here.
        return null;
    }

    /**
     * Finds the first file with the given name in the resource or test resource directories.
     * 
     * @param resourceName
     *            The file name relative to a resource directory
     * @return the file, or null if it is not found
     */
    protected File getResourceAsFile( String resourceName )
        throws FileNotFoundException
    {
        resources = project.getResources();

        for ( int i = 0; i < resources.size(); i++ )
        {
            Resource r = (Resource) resources.get( i );
            File f = new File( r.getDirectory() + "/" + resourceName );

            if ( f.exists() )
                return f;
        }

        testResources = project.getTestResources();

        for ( int i = 0; i < testResources.size(); i++ )
        {
            Resource r = (Resource) testResources.get( i );
            File f = new File( r.getDirectory() + "/" + resourceName );

            if ( f.exists() )
                return f;
        }

        return null;
    }

    /**
     * Only the dependencies declared directly on the given project are scanned. The type must
     * match exactly, list order is kept, and the result is empty when nothing matches.
     */
    protected LinkedList findDependencies( MavenProject project, String type )
    {
        LinkedList matchingDependencies = new LinkedList();
        Iterator dependencies = project.getDependencies().iterator();

        while ( dependencies.hasNext() )
        {
            Dependency currentDependency = (Dependency) dependencies.next();

            if ( currentDependency.getType().equals( type ) )
                matchingDependencies.add( currentDependency );
        }

        return matchingDependencies;
    }

    protected File getDependencyAsFile( String groupId, String artifactId, String version, String type )
    {
        // This only computes where the artifact would sit in the local repository; nothing is
        // resolved or downloaded, and the file may not exist.
        String artifactPath = localRepository.getBasedir() + "/"
            + localRepository.pathOf( getArtifact( groupId, artifactId, version, type ) );

        return new File( artifactPath );
    }

    protected Artifact getArtifact( String groupId, String artifactId, String version, String type )
    {
        return artifactFactory.createArtifact( groupId, artifactId, version, Artifact.SCOPE_RUNTIME, type );
    }

    /**
     * Resolves a possible defined property in properties file.
     * 
     * @param key
     *            The property key to resolve a value for
     * @param properties
     *            The properties to look in
     */
    protected String getPropertyValue( String key, Properties properties )
        throws FileNotFoundException
    {
        // References are expanded left to right. For example, with a=${b}/x and b=y, the value of
        // a becomes y/x.
        String remainingPropertyValue = properties.getProperty( key );
        String resolvedPropertyValue = "";
        // For each key expanded so far, the length of the text that followed its value; the key's
        // own value is being expanded already, unless a system property of that name replaces it
        Map<String, Integer> expandedKeys = new HashMap<String, Integer>();
        if ( System.getProperty( key ) == null )
            expandedKeys.put( key, 0 );
        int x;

        while ( ( x = remainingPropertyValue.indexOf( "${" ) ) >= 0 )
        {
            // append the text before ${ to the already resolved part
            resolvedPropertyValue += remainingPropertyValue.substring( 0, x );

            // remove all before ${ including ${
            remainingPropertyValue = remainingPropertyValue.substring( x + 2 );

            x = remainingPropertyValue.indexOf( '}' );

            // With an unterminated "${", the loop stops and the text after "${" is returned as it
            // is, without the "${" itself.
            if ( x < 0 )
                break;

            // try to resolve replacementKey which are after the ${
            String replacementKey = remainingPropertyValue.substring( 0, x );

            // remove all before } including }
            remainingPropertyValue = remainingPropertyValue.substring( x + 1 );

            // try to find something which matches replacementKey
            String replacementValue = System.getProperty( replacementKey );

            if ( replacementValue == null )
                replacementValue = properties.getProperty( replacementKey );

            if ( replacementValue == null )
                replacementValue = project.getProperties().getProperty( replacementKey );

            if ( replacementValue == null )
            {
                ReflectionProperties rp = new ReflectionProperties( project, false );
                replacementValue = Objects.toString( rp.get( replacementKey ), null );
            }

            // An unresolved reference is appended to the finished part, so it is kept literally
            // and never rescanned. A value equal to the outer key is treated as unresolved, and so
            // is a reference found inside a value of the same key, which would repeat endlessly.
            Integer expandedEnd = expandedKeys.get( replacementKey );

            if ( replacementValue == null || replacementValue.equals( key )
                || ( expandedEnd != null && remainingPropertyValue.length() >= expandedEnd ) )
            {
                // unable to resolve the replacementKey, use it as original content
                resolvedPropertyValue += ( "${" + replacementKey + "}" );
            }
            else
            {
                expandedKeys.put( replacementKey, remainingPropertyValue.length() );
                // append the replacementValue and remaining part
                remainingPropertyValue = replacementValue + remainingPropertyValue;
            }
        }
        return resolvedPropertyValue + remainingPropertyValue;
    }
}
