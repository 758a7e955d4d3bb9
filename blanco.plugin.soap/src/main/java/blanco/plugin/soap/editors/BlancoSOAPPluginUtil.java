package blanco.plugin.soap.editors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Folder utilities of the blancoSOAP plugin. Each folder name is a path in the project of the
 * given file, such as "meta/soap/sax".
 */
public class BlancoSOAPPluginUtil {
	/**
	 * Find the folder of the project. The folder may not exist yet.
	 * 
	 * @param file A file of the project.
	 * @param monitor The progress monitor (not used).
	 * @param folderName The folder path in the project.
	 * @return The folder handle.
	 */
	public static IFolder findFolder(final IFile file, final IProgressMonitor monitor,
			final String folderName) {
		return file.getProject().getFolder(folderName);
	}

	/**
	 * Create the folder of the project, with its missing parent folders.
	 * 
	 * @param file A file of the project.
	 * @param monitor The progress monitor.
	 * @param folderName The folder path in the project.
	 * @throws CoreException Thrown when a folder can not be created.
	 */
	public static void createFolder(final IFile file, final IProgressMonitor monitor,
			final String folderName) throws CoreException {
		final IContainer parent = findFolder(file, monitor, folderName).getParent();
		if (parent instanceof IFolder && !parent.exists()) {
			createFolder(file, monitor, parent.getProjectRelativePath().toString());
		}
		findFolder(file, monitor, folderName).create(true, true, monitor);
	}

	/**
	 * Refresh the folder of the project with its contents, so that files written outside of the
	 * workspace are shown. A folder that does not exist is no error.
	 * 
	 * @param file A file of the project.
	 * @param monitor The progress monitor.
	 * @param folderName The folder path in the project.
	 * @throws CoreException Thrown when refreshing fails.
	 */
	public static void refreshFolder(final IFile file, final IProgressMonitor monitor,
			final String folderName) throws CoreException {
		findFolder(file, monitor, folderName).refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}
}
