package blanco.plugin.soap.actions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

import com.sun.tools.xjc.Driver;

/**
 * Generates Java source code from XML Schema files with JAXB's xjc.
 */
public class BlancoXsdGenerateAction {
	/**
	 * Generate Java source code for each .xsd file of the directory into the source folder of
	 * the project that BlancoSAXGenerateAction writes into. The packages come from the schemas.
	 * 
	 * @param file A file of the project (blancosoap.blancofw).
	 * @param shell The parent shell (not used).
	 * @param monitor The progress monitor (not used).
	 * @param xsdDir The directory of the .xsd files in the project.
	 * @throws Exception Thrown when xjc fails or rejects a schema.
	 */
	public static void process(final IFile file, final Shell shell,
			final IProgressMonitor monitor, final String xsdDir) throws Exception {
		final File projectDir = file.getProject().getLocation().toFile();
		final File[] xsdFiles = new File(projectDir, xsdDir)
				.listFiles((dir, name) -> name.endsWith(".xsd"));
		Arrays.sort(xsdFiles);
		final File outDir = new File(projectDir, BlancoSAXGenerateAction.SOURCE_DIRECTORY);
		outDir.mkdirs();
		// xjc looks up the JAXB implementation through the context class loader.
		final Thread thread = Thread.currentThread();
		final ClassLoader contextClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(BlancoXsdGenerateAction.class.getClassLoader());
		try {
			for (File xsdFile : xsdFiles) {
				final ByteArrayOutputStream messages = new ByteArrayOutputStream();
				final PrintStream messageStream = new PrintStream(messages, true,
						StandardCharsets.UTF_8);
				if (Driver.run(new String[] { "-d", outDir.getPath(), "-encoding", "UTF-8",
						xsdFile.getPath() }, messageStream, messageStream) != 0) {
					throw new IllegalArgumentException("xsdファイル [" + xsdFile.getName()
							+ "] からのJavaソースコード生成に失敗しました。:"
							+ messages.toString(StandardCharsets.UTF_8));
				}
			}
		} finally {
			thread.setContextClassLoader(contextClassLoader);
		}
	}
}
