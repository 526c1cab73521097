def log = new File( basedir, 'build.log' ).text
assert log.contains( 'Unable to load: missing.properties. Check if resource is included' )
