/*
 * Tests for AbstractSystemPropertiesMojo that check how property references are expanded, where
 * resource files are found, and which dependencies are selected by type. Each test gets a fresh
 * instance with a project whose artifact id is "app" and whose version is "2.5". The resource
 * tests write property files into a temporary folder with resourceDirectory and read them back
 * through the mojo with load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the goal rests on: how references are expanded, where the settings file is looked up
 * and which dependencies count as wars.
 */
public class AbstractSystemPropertiesMojoTest
{
    /**
     * The rule creates a new directory before each test and deletes it afterwards, so folder names
     * such as "main" and "test" can be reused across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AbstractSystemPropertiesMojo mojo = new AbstractSystemPropertiesMojo();

    private Properties settings = new Properties();

    /**
     * The constructor assigns the mojo's project field directly, so these tests depend on that
     * field being reachable from this class.
     */
    public AbstractSystemPropertiesMojoTest()
    {
        mojo.project = new MavenProject();
        mojo.project.setArtifactId( "app" );
        mojo.project.setVersion( "2.5" );
    }

    /**
     * A reference is looked up in the system properties, then the settings file, then the pom's
     * properties, then the project model.
     */
    @Test
    public void referencesResolveInLookupOrder()
        throws Exception
    {
        // Trace: ${sysKey} gives "system" because the system property wins. ${fileKey} gives
        // "file" from the settings. ${project.version} gives "pom", because the pom property
        // overrides the model's "2.5". ${project.artifactId} has no property, so it falls through
        // to the model's "app".
        settings.setProperty( "value", "${sysKey}/${fileKey}/${project.version}/${project.artifactId}" );
        // The settings map sysKey to itself, and the second assertion shows the system value is
        // found before this self-reference matters.
        settings.setProperty( "sysKey", "${sysKey}" );
        settings.setProperty( "fileKey", "file" );
        mojo.project.getProperties().setProperty( "sysKey", "pom" );
        mojo.project.getProperties().setProperty( "fileKey", "pom" );
        mojo.project.getProperties().setProperty( "project.version", "pom" );
        System.setProperty( "sysKey", "system" );
        try
        {
            assertEquals( "system/file/pom/app", mojo.getPropertyValue( "value", settings ) );
            assertEquals( "system", mojo.getPropertyValue( "sysKey", settings ) );
        }
        finally
        {
            // Clearing in finally keeps a failed assertion from leaking the system property into
            // later tests in the same JVM.
            System.clearProperty( "sysKey" );
        }
    }

    /**
     * A reference that resolves nowhere, to the outer key itself, or back into its own value,
     * stays as written; an unterminated one loses its "${".
     */
    @Test( timeout = 10000 )
    public void unresolvedReferencesStayAndUnterminatedOnesLoseTheirMarker()
        throws Exception
    {
        // The loop and ping/pong entries would recurse without end if cycles were not caught, and
        // the timeout turns that into a failure instead of a hang.
        settings.setProperty( "unknown", "a${no.such.key}b" );
        settings.setProperty( "self", "${ref}" );
        settings.setProperty( "ref", "self" );
        settings.setProperty( "open", "x${open" );
        settings.setProperty( "loop", "${loop}/x" );
        settings.setProperty( "ping", "${pong}" );
        settings.setProperty( "pong", "${ping}" );
        settings.setProperty( "twice", "${ref}${ref}" );

        assertEquals( "a${no.such.key}b", mojo.getPropertyValue( "unknown", settings ) );
        // ${ref} resolves to "self", which is the outer key, so the reference is left as written.
        assertEquals( "${ref}", mojo.getPropertyValue( "self", settings ) );
        assertEquals( "xopen", mojo.getPropertyValue( "open", settings ) );
        assertEquals( "${loop}/x", mojo.getPropertyValue( "loop", settings ) );
        assertEquals( "${ping}", mojo.getPropertyValue( "ping", settings ) );
        // Both references expand because the resolved value "self" differs from the outer key
        // "twice".
        assertEquals( "selfself", mojo.getPropertyValue( "twice", settings ) );
    }

    /**
     * Main resource directories are searched before test resource directories.
     */
    @Test
    public void mainResourcesComeBeforeTestResources()
        throws Exception
    {
        // Both directories hold both.properties, so reading "main" back shows the main resources
        // were searched first.
        mojo.project.addResource( resourceDirectory( "main", "both.properties" ) );
        mojo.project.addTestResource( resourceDirectory( "test", "both.properties", "test.properties" ) );

        assertEquals( "main", load( "both.properties" ) );
        assertEquals( "test", load( "test.properties" ) );
        // A name found in no directory gives null rather than an exception.
        assertNull( mojo.getResourceAsFileStream( "missing.properties" ) );
    }

    /**
     * Only dependencies of exactly the given type are found, in declaration order.
     */
    @Test
    public void findDependenciesMatchesTypeExactlyAndKeepsOrder()
    {
        // "WAR" is left out because the type match is case-sensitive. The second "war" becomes
        // dep3, which checks declaration order.
        for ( String type : new String[] { "war", "jar", "WAR", "war" } )
        {
            Dependency d = new Dependency();
            d.setArtifactId( "dep" + mojo.project.getDependencies().size() );
            d.setType( type );
            mojo.project.getDependencies().add( d );
        }

        // The result is a raw LinkedList, so its elements must be cast to Dependency.
        LinkedList wars = mojo.findDependencies( mojo.project, "war" );

        assertEquals( 2, wars.size() );
        assertEquals( "dep0", ( (Dependency) wars.get( 0 ) ).getArtifactId() );
        assertEquals( "dep3", ( (Dependency) wars.get( 1 ) ).getArtifactId() );
    }

    private Resource resourceDirectory( String name, String... files )
        throws Exception
    {
        File directory = folder.newFolder( name );
        for ( String file : files )
        {
            try ( FileWriter writer = new FileWriter( new File( directory, file ) ) )
            {
                // Each file holds from=<directory name>, so the value read back shows which
                // directory supplied it.
                writer.write( "from=" + name );
            }
        }
        Resource resource = new Resource();
        resource.setDirectory( directory.getPath() );
        return resource;
    }

    private String load( String resourceName )
        throws Exception
    {
        Properties loaded = new Properties();
        try ( FileInputStream in = mojo.getResourceAsFileStream( resourceName ) )
        {
            loaded.load( in );
        }
        return loaded.getProperty( "from" );
    }
}
