/*
 * Runs SwfProcessor.main on small movies and checks how the button's GetUrl actions are rewritten.
 * Each movie holds a header, one push button whose release handler has one GetUrl per given
 * string, and a ShowFrame. The helpers write, decode and inspect these movies under a temporary
 * folder.
 */
package com.draterel.swf;

import static org.junit.Assert.*;

import com.flagstone.transform.*;
import com.flagstone.transform.action.Action;
import com.flagstone.transform.action.GetUrl;
import com.flagstone.transform.button.*;
import com.flagstone.transform.datatype.Bounds;

import java.io.File;
import java.io.IOException;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwfProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first so nested paths such as in/sub/B.SWF can be written; with
	 * no URLs the handler is empty.
	 */
	private File write(String path, String... urls) throws Exception {
		List<Action> actions = new ArrayList<Action>();
		for (String url: urls) {
			actions.add(new GetUrl(url));
		}
		MovieHeader header = new MovieHeader();
		header.setFrameSize(new Bounds(0, 0, 100, 100));
		Movie movie = new Movie();
		movie.add(header);
		movie.add(new DefineButton2(1, ButtonType.PUSH, new ArrayList<ButtonShape>(),
				Arrays.asList(new EventHandler(EnumSet.of(Event.RELEASE), actions))));
		movie.add(ShowFrame.getInstance());
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		movie.encodeToFile(file);
		return file;
	}

	private static List<MovieTag> read(File file) throws Exception {
		Movie movie = new Movie();
		movie.decodeFromFile(file);
		return movie.getObjects();
	}

	/**
	 * Index 1 is the button because write adds the header first; only the first event handler is
	 * read.
	 */
	private static List<Action> buttonActions(File file) throws Exception {
		return ((DefineButton2) read(file).get(1)).getEvents().get(0).getActions();
	}

	/**
	 * Takes alternating URL and target strings, so three actions need six; the length check fails
	 * on a missing or extra action.
	 */
	private static void assertUrls(List<Action> actions, String... urlAndTarget) {
		assertEquals(urlAndTarget.length, actions.size() * 2);
		for (int i = 0; i < actions.size(); i++) {
			assertEquals(urlAndTarget[2 * i], ((GetUrl) actions.get(i)).getUrl());
			assertEquals(urlAndTarget[2 * i + 1], ((GetUrl) actions.get(i)).getTarget());
		}
	}

	@Test
	public void rewritesFileToFile() throws Exception {
		// Only the first colon after target(...) splits, so the later colon and parentheses stay
		// in the URL; the third has no such colon and is kept whole.
		File in = write("in.swf", "plain.html", "target(_blank):a.html?x=(1):2", "target(_top)b.html");
		File out = new File(tmp.getRoot(), "out.swf");
		SwfProcessor.main(new String[] {in.getPath(), out.getPath()});
		assertUrls(buttonActions(out), "plain.html", "", "a.html?x=(1):2", "_blank", "target(_top)b.html", "");
		// A separate output leaves the input unchanged.
		assertUrls(buttonActions(in), "plain.html", "", "target(_blank):a.html?x=(1):2", "", "target(_top)b.html", "");
	}

	@Test
	public void movesDoActionUrlsIntoTagAfterButton() throws Exception {
		File in = write("in.swf", "$DoAction:target(a):one", "two", "$DoAction:target(b):three");
		File out = new File(tmp.getRoot(), "out.swf");
		SwfProcessor.main(new String[] {in.getPath(), out.getPath()});
		List<MovieTag> tags = read(out);
		// Header, button, new DoAction, ShowFrame: the DoAction follows the button and keeps the
		// marked URLs in order.
		assertEquals(4, tags.size());
		assertTrue(tags.get(1) instanceof DefineButton2);
		assertUrls(((DoAction) tags.get(2)).getActions(), "one", "a", "three", "b");
	}

	@Test
	public void overwritesInputWithoutOutput() throws Exception {
		File in = write("in.swf", "target(_self):page.html");
		SwfProcessor.main(new String[] {in.getPath()});
		assertUrls(buttonActions(in), "page.html", "_self");
	}

	@Test
	public void mirrorsFolderIntoExistingOutputFolder() throws Exception {
		write("in/a.swf", "target(t):a");
		write("in/sub/B.SWF", "target(t):b");
		write("in/sub/notes.txt");
		write("in/none/c.txt");
		File out = tmp.newFolder("out");
		SwfProcessor.main(new String[] {new File(tmp.getRoot(), "in").getPath(), out.getPath()});
		assertUrls(buttonActions(new File(out, "a.swf")), "a", "t");
		assertUrls(buttonActions(new File(out, "sub/B.SWF")), "b", "t");
		// Only .swf names, in any case, are processed, and folders without them are not created.
		assertFalse(new File(out, "sub/notes.txt").exists());
		assertFalse(new File(out, "none").exists());
	}

	@Test(expected = IOException.class)
	public void stopsWhenOutputFolderCannotBeCreated() throws Exception {
		write("in/a.swf", "target(t):a");
		// The output path is an existing plain file, so it can't become a folder.
		SwfProcessor.main(new String[] {new File(tmp.getRoot(), "in").getPath(), tmp.newFile("out").getPath()});
	}
}
