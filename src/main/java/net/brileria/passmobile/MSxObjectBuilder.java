/*
 * Builds a two-level MxDBObject from an ini file: the returned object maps each section name to a
 * child MxDBObject named after that section, whose properties are the section's keys with String
 * values.
 */
package net.brileria.passmobile;

public class MSxObjectBuilder {

	public MSxObjectBuilder() {
	}
	
	public MxDBObject createFromIni(String iniFilePath) {
		
		final MxDBObject obj = new MxDBObject();
		
		MSxIniReader iniReader = new MSxIniReader(iniFilePath);
		iniReader.setIniHandler(new MSxIniReader.IniHandler() {			
			// Child object of the latest section header; keys go to it, so the file must open with
			// a section header.
			private MxDBObject currentSession = null;
			
			@Override
			public void start() {
			}			
			@Override
			public void end() {
			}			
			@Override
			public void newSection(String section) {
				// un oggetto per sezione
				currentSession = new MxDBObject();
				// A repeated section name replaces the earlier child but keeps its first position
				// in the parent's order.
				obj.setPropertyValue(section, currentSession);
				currentSession.setName(section);
			}			
			@Override
			public void newKey(String key, String value) {
				currentSession.setPropertyValue(key, value);
			}			
			@Override
			public void newComment(String comment) {
			}
		});
		
		iniReader.parse();

		return obj;
	}

}
