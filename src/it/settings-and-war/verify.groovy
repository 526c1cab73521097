def written = new Properties()
new File( basedir, 'target/written.properties' ).withInputStream { written.load( it ) }

assert written.fromSystem == 'system'
assert written.fromFile == 'y/x'
assert written.fromPom == 'pom'
assert written.fromModel == 'settings-and-war-1.0'
assert written.unresolved == '${no.such.key}'
assert written.base == new File( basedir, 'target' ).path

def firstWar = new File( localRepositoryPath, 'it/webapps/first-app/1.2/first-app-1.2.war' )
assert new File( written.warInstallPath ).canonicalPath == firstWar.canonicalPath
