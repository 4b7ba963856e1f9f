/*
 * Rewrites GetUrl actions in the DefineButton2 buttons of SWF movies, for a single file or a whole
 * directory tree. URLs of the form "target(<target>):<url>" become a GetUrl with the URL and the
 * target split apart. When the URL also starts with "$DoAction:", the new action goes into a
 * DoAction tag placed after the button instead of replacing the button's action. Each processed
 * movie is written to the output path, or back over its input.
 */
package com.draterel.swf;

import com.flagstone.transform.DoAction;
import com.flagstone.transform.EventHandler;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.action.Action;
import com.flagstone.transform.action.GetUrl;
import com.flagstone.transform.button.DefineButton2;

import java.io.File;
import java.io.IOException;
import java.util.ListIterator;

public class SwfProcessor {	
	private static final String TARGET_PREFIX = "target(";
	private static final String TARGET_SUFFIX = "):";
	private static final String DO_ACTION_PREFIX = "$DoAction:";
	private static final String SWF_EXTENSION = ".swf";

	public static void main(String[] args) throws Exception {
		System.out.println("Parameters: <input file> [<output file>]");		
		// A missing second argument gives a null output, so each movie is rewritten in place.
		processFile(new File(args[0]), args.length==1 ? null : new File(args[1]));
	}
	
	/**
	 * Returns true if any movie was encoded; a plain file returns true unless decoding or encoding
	 * throws.
	 */
	private static boolean processFile(File in, File out) throws Exception {
		if (in.isDirectory()) {
			boolean ret = false;
			// mkdirs returns false for an existing directory, so the isDirectory check lets
			// existing output folders through.
			if (out != null && !out.mkdirs() && !out.isDirectory()) {
				throw new IOException("Could not create " + out.getAbsolutePath());
			}
			for (File child: in.listFiles()) {
				if (child.getName().toLowerCase().endsWith(SWF_EXTENSION) || child.isDirectory()) {
					if (processFile(child, out == null ? null : new File(out, child.getName()))) {
						ret = true;
					}
				}
			}
			// Removes an output directory under which nothing was written.
			if (!ret && out != null) {
				out.delete();
			}
			return ret;
		}
		
		System.out.println("Processing "+in.getAbsolutePath()+(out == null ? "" : " -> " + out.getAbsolutePath()));
		Movie movie = new Movie();	
		movie.decodeFromFile(in);
		ListIterator<MovieTag> movieTagIterator = movie.getObjects().listIterator();
		while (movieTagIterator.hasNext()) {
			MovieTag obj = movieTagIterator.next();
			DoAction doActionTag = null;
			if (obj instanceof DefineButton2) {
				DefineButton2 button = (DefineButton2) obj;
				for (EventHandler event: button.getEvents()) {
					ListIterator<Action> actionIterator = event.getActions().listIterator();
					while (actionIterator.hasNext()) {
						Action action = actionIterator.next();		
						if (action instanceof GetUrl) {
							GetUrl getUrlAction = (GetUrl) action;
							String url = getUrlAction.getUrl();
							// Expected form: [$DoAction:]target(<target>):<url>
							boolean doAction = url.startsWith(DO_ACTION_PREFIX);
							if (doAction) {
								url = url.substring(DO_ACTION_PREFIX.length());
							}
							if (url.startsWith(TARGET_PREFIX)) {
								int idx = url.indexOf(TARGET_SUFFIX, TARGET_PREFIX.length());
								if (idx != -1) {
									getUrlAction = new GetUrl(url.substring(idx+TARGET_SUFFIX.length()), url.substring(TARGET_PREFIX.length(), idx));
									System.out.println("\t" + url + " -> " + getUrlAction);									
									if (doAction) {
										if (doActionTag==null) {
											doActionTag = new DoAction();
										}
										doActionTag.getActions().add(getUrlAction);
									} else {
										// A remove followed by an add puts the new action in the
										// old one's place, and next() does not return the inserted
										// action.
										actionIterator.remove();
										actionIterator.add(getUrlAction);
									} 
								}
							} 							
						}
					}
				}
				if (doActionTag != null) {
					// The insert goes before the cursor, so the new tag sits right after the
					// button and the outer loop does not visit it.
					movieTagIterator.add(doActionTag);
				}
			}			
		}			
		// The movie is written even when no action changed.
		movie.encodeToFile(out == null ? in : out);
		return true;
	}
}
