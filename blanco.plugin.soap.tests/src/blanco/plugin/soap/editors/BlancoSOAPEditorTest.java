/*
 * Exercises BlancoSOAPEditor inside a running workbench: each test makes a fresh project, opens
 * the editor on its settings file, presses the editor's buttons by their labels and checks the
 * files written into the project and the dialogs that appeared. A display timer started in setUp
 * answers dialogs while a pressed button waits on them, recording each dialog's title and label
 * texts in dialogs and typing the next queued answer into its first editable text field. Tests
 * that trigger an input dialog must queue its answer before pressing the button. tearDown stops
 * the timer before closing editors and deleting the project.
 */
package blanco.plugin.soap.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.tools.ToolProvider;
import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import blanco.plugin.soap.BlancoSOAPPlugin;

/**
 * Tests of BlancoSOAPEditor in the workbench, with its dialogs answered by the test.
 */
public class BlancoSOAPEditorTest {
	/**
	 * Named with System.nanoTime in setUp so each test gets its own project; tearDown deletes it
	 * with its contents.
	 */
	private IProject project;

	private IWorkbenchPage page;

	/** Title and texts of each dialog that was shown. */
	private final List<String> dialogs = new ArrayList<String>();

	/** Texts typed into the next input dialogs. */
	private final Deque<String> answers = new ArrayDeque<String>();

	/**
	 * Read by the timer on every tick; once false, the timer returns without rescheduling itself
	 * and so stops for good.
	 */
	private boolean answering = true;

	@Before
	public void setUp() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("p" + System.nanoTime());
		project.create(null);
		project.open(null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Display.getCurrent only returns a display on the UI thread, so setUp must run there for
		// the timer to be scheduled.
		final Display display = Display.getCurrent();
		// The runnable reschedules itself every 100 ms; because a modal dialog keeps the event
		// loop spinning, the timer can answer a dialog opened by press before press returns.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (!answering) {
					return;
				}
				for (Shell shell : display.getShells()) {
					// JFace windows keep themselves as their shell's data, so this picks out
					// dialogs and skips the workbench window and other shells.
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						answer(shell);
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	@After
	public void tearDown() throws CoreException {
		// Cleared first so the timer stops before the editors and the project go away.
		answering = false;
		// false closes without saving, so unsaved editor changes raise no prompt.
		page.closeAllEditors(false);
		// true forces the delete even when files written through java.io.File are out of sync with
		// the workspace.
		project.delete(true, null);
	}

	private void answer(final Shell shell) {
		// The record starts with the shell title, and label texts follow in the order all returns
		// them, each after one space, so shown can match any message by substring.
		final StringBuilder seen = new StringBuilder(shell.getText());
		boolean typed = false;
		// typed limits the answer to the first editable text field; the queue must hold one answer
		// for each input dialog reached.
		for (Control control : all(shell)) {
			if (control instanceof Label) {
				seen.append(' ').append(((Label) control).getText());
			} else if (control instanceof Text && ((Text) control).getEditable() && !typed) {
				((Text) control).setText(answers.poll());
				typed = true;
			}
		}
		dialogs.add(seen.toString());
		// Firing Selection on the default button closes the dialog as its OK button would.
		shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Collects controls depth-first, each parent before its children, recursing through every
	 * Composite.
	 */
	private static List<Control> all(final Composite parent) {
		final List<Control> controls = new ArrayList<Control>();
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				controls.addAll(all((Composite) control));
			}
		}
		return controls;
	}

	/**
	 * The file is created only when missing, so tests pass null to reopen a file that already
	 * exists.
	 */
	private BlancoSOAPEditor open(final String settings) throws CoreException {
		final IFile file = project.getFile(BlancoSOAPEditor.TARGET_FILENAME);
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)),
					true, null);
		}
		return (BlancoSOAPEditor) IDE.openEditor(page, file);
	}

	/**
	 * Presses the first button in editor.top whose label equals text exactly; a label with no
	 * match fails the test with an AssertionError naming it.
	 */
	private static void press(final BlancoSOAPEditor editor, final String text) {
		for (Control control : all(editor.top)) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				control.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError(text);
	}

	private void put(final String path, final byte[] content) throws CoreException {
		// For "meta/soap/sax/order-list.xml" the folder is "meta/soap/sax".
		final String folder = project.getFile(path).getParent().getProjectRelativePath().toString();
		if (!project.getFolder(folder).exists()) {
			// Called only when the folder is missing, because IFile.create fails when the parent
			// folder does not exist.
			BlancoSOAPPluginUtil.createFolder(project.getFile(path), null, folder);
		}
		project.getFile(path).create(new ByteArrayInputStream(content), true, null);
	}

	private String read(final String path) throws Exception {
		// true reads the contents even when the actions wrote the file through java.io and the
		// workspace is out of sync.
		try (InputStream in = project.getFile(path).getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int count(final String text, final String regex) {
		// The limit -1 keeps trailing empty pieces, so the piece count minus one is the match
		// count even when text ends with a match: "a,b," split on "," gives 3 pieces, so 2
		// matches.
		return text.split(regex, -1).length - 1;
	}

	private boolean shown(final String text) {
		return dialogs.stream().anyMatch(dialog -> dialog.contains(text));
	}

	@Test
	public void opensSettingsFromFile() throws Exception {
		final BlancoSOAPEditor editor = open("<blanco><target><blancosoap metawsdldir=\"w\""
				+ " metasaxdir=\"s\" metasaxpackage=\"a.b\" metaxsddir=\"x\""
				+ " generatexsdelementdeclaration=\"true\"/></target></blanco>");
		assertEquals("w", editor.comboMetaWsdlDir.getText());
		assertEquals("s", editor.comboMetaSaxDir.getText());
		assertEquals("a.b", editor.comboMetaSaxPackage.getText());
		assertEquals("x", editor.comboMetaXsdDir.getText());
		assertTrue(editor.checkBoxGenerateXsdElementDeclaration.getSelection());
	}

	@Test
	public void keepsDefaultsForEmptyFileAndMissingAttributes() throws Exception {
		// An empty settings file leaves every field at its default.
		BlancoSOAPEditor editor = open("");
		assertEquals("meta/soap/wsdl", editor.comboMetaWsdlDir.getText());
		assertEquals("myapp.sax", editor.comboMetaSaxPackage.getText());
		assertFalse(editor.checkBoxGenerateXsdElementDeclaration.getSelection());
		// The editor is closed before the file is rewritten so that reopening reads the new
		// contents.
		page.closeAllEditors(false);
		project.getFile(BlancoSOAPEditor.TARGET_FILENAME).setContents(new ByteArrayInputStream(
				"<blanco><target><blancosoap metasaxdir=\"s\"/></target></blanco>".getBytes()),
				true, false, null);
		editor = open(null);
		assertEquals("s", editor.comboMetaSaxDir.getText());
		assertEquals("myapp.sax", editor.comboMetaSaxPackage.getText());
		assertEquals("tmp/soap/wsdl", editor.comboMetaXsdDir.getText());
	}

	@Test
	public void savesSettingsIntoFile() throws Exception {
		BlancoSOAPEditor editor = open("");
		editor.comboMetaSaxPackage.setText("com.example.sax");
		// FocusOut is the event that carries the combo text into the editor's document, as the
		// next assertion checks.
		editor.comboMetaSaxPackage.notifyListeners(SWT.FocusOut, new Event());
		assertTrue(editor.getDocumentProvider().getDocument(editor.getEditorInput()).get()
				.contains("metasaxpackage=\"com.example.sax\""));
		assertTrue(editor.isDirty());
		editor.doSave(null);
		assertFalse(editor.isDirty());
		// The saved text also holds the untouched checkbox as false, so saving writes every
		// setting and not just the changed one.
		assertTrue(read(BlancoSOAPEditor.TARGET_FILENAME).contains(
				"<blancosoap generatexsdelementdeclaration=\"false\""));
		page.closeAllEditors(false);
		editor = open(null);
		assertEquals("com.example.sax", editor.comboMetaSaxPackage.getText());
	}

	@Test
	public void createsMetaFilesFromTemplates() throws Exception {
		final BlancoSOAPEditor editor = open("");
		// Queued before the press because the dialog is answered while press is still running.
		answers.add("Order.xml");
		press(editor, "具象化SAXテンプレートファイル 新規作成");
		answers.add("Service.xls");
		press(editor, "電文定義書・電文処理定義書 新規作成");
		// Neither meta directory existed yet, so each press reports creating its own.
		assertTrue(shown("メタディレクトリ [meta/soap/sax] を新規に作成しました。"));
		assertTrue(shown("メタディレクトリ [meta/soap/wsdl] を新規に作成しました。"));
		assertTemplateCopied("meta/soap/sax/template/blancoConcreteSaxTemplate.xml",
				"meta/soap/sax/Order.xml");
		assertTemplateCopied("meta/soap/wsdl/template/blancoWsdlTemplate.xls",
				"meta/soap/wsdl/Service.xls");
	}

	private void assertTemplateCopied(final String template, final String path)
			throws Exception {
		try (InputStream expected = BlancoSOAPPlugin.getDefault().getBundle().getEntry(template)
				.openStream(); InputStream actual = project.getFile(path).getContents(true)) {
			assertArrayEquals(expected.readAllBytes(), actual.readAllBytes());
		}
	}

	@Test
	public void createMetaFileWarnsOnEmptyMetaDirectory() throws Exception {
		final BlancoSOAPEditor editor = open("");
		// With an empty directory name the press warns and creates no folder.
		editor.comboMetaSaxDir.setText("");
		press(editor, "具象化SAXテンプレートファイル 新規作成");
		assertTrue(shown("メタディレクトリ名を指定してください。"));
		assertFalse(project.getFolder("meta").exists());
	}

	@Test
	public void generatesConcreteSaxHandler() throws Exception {
		// The repeated order element and the hyphenated names check that each element gets one
		// pair of methods and that order-list becomes OrderList and item-code becomes ItemCode.
		put("meta/soap/sax/order-list.xml", "<orders><order id=\"1\"><item-code>A</item-code>"
				.concat("</order><order id=\"2\"/></orders>").getBytes());
		final BlancoSOAPEditor editor = open("");
		press(editor, "具象化SAX (ConcreteSAX) ソースコード生成");
		final String path = "blanco/main/myapp/sax/OrderList.java";
		final String source = read(path);
		for (String method : new String[] { "startOrders(", "endOrders(", "startOrder(",
				"endOrder(", "startItemCode(", "endItemCode(" }) {
			// The parenthesis is escaped because count treats its argument as a regex.
			assertEquals(method, 1, count(source, "void " + method.replace("(", "\\(")));
		}
		// Compiles the generated class into tmp with the system compiler, where 0 means success;
		// this needs a JDK, as getSystemJavaCompiler returns null on a plain JRE.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
				project.getFolder("tmp").getLocation().toOSString(), project.getFile(path)
						.getLocation().toOSString()));
	}

	@Test
	public void generationErrorsShowErrorDialog() throws Exception {
		put("meta/soap/sax/broken.xml", "not xml".getBytes());
		// workbook(false) has no 電文定義書 sheet, so getSheet throws for this workbook.
		put("meta/soap/wsdl/broken.xls", workbook(false));
		// A complexType with no name is not a valid schema, so xjc rejects the file.
		put("tmp/soap/wsdl/broken.xsd", ("<xsd:schema xmlns:xsd=\""
				+ XMLConstants.W3C_XML_SCHEMA_NS_URI + "\"><xsd:complexType/></xsd:schema>")
				.getBytes());
		final BlancoSOAPEditor editor = open("");
		press(editor, "具象化SAX (ConcreteSAX) ソースコード生成");
		// Each failing press adds exactly one error dialog.
		assertEquals(1, dialogs.size());
		press(editor, "電文定義書・電文処理定義書からwsdlおよびxsdを生成");
		assertEquals(2, dialogs.size());
		press(editor, "xsdからJavaソースコードを生成");
		assertEquals(3, dialogs.size());
		assertTrue(dialogs.stream().allMatch(dialog -> dialog.contains("回復不能なエラーが発生")));
		assertFalse(project.getFolder("blanco/main/myapp").exists());
		// After each failure the three generate buttons are enabled again.
		assertTrue(editor.buttonExecuteSax.isEnabled() && editor.buttonExecuteWsdl.isEnabled()
				&& editor.buttonExecuteXsd.isEnabled());
	}

	/**
	 * Builds a workbook laid out the way BlancoSOAPGenerateAction reads it: service name in B1,
	 * namespace in B2, operations from row index 3 and, when withTelegrams is set, fields from row
	 * index 1.
	 */
	private static byte[] workbook(final boolean withTelegrams) throws IOException {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			final Sheet processes = workbook.createSheet("電文処理定義書");
			row(processes, 0, "サービス名", "OrderService");
			row(processes, 1, "名前空間", "http://example.com/order");
			row(processes, 3, "getOrder", "GetOrderRequest", "GetOrderResponse");
			// cancelOrder reuses GetOrderResponse, so the three distinct telegrams must each
			// appear once and not four times.
			row(processes, 4, "cancelOrder", "CancelOrderRequest", "GetOrderResponse");
			if (withTelegrams) {
				final Sheet telegrams = workbook.createSheet("電文定義書");
				row(telegrams, 1, "GetOrderRequest", "orderId", "int");
				row(telegrams, 2, "GetOrderResponse", "status", "string");
				row(telegrams, 3, "CancelOrderRequest", "orderId", "int");
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			return out.toByteArray();
		}
	}

	private static void row(final Sheet sheet, final int index, final String... values) {
		final Row row = sheet.createRow(index);
		for (int column = 0; column < values.length; column++) {
			row.createCell(column).setCellValue(values[column]);
		}
	}

	@Test
	public void generatesWsdlAndXsdWithAndWithoutElementDeclarations() throws Exception {
		put("meta/soap/wsdl/order.xls", workbook(true));
		final BlancoSOAPEditor editor = open("");
		// The checkbox is set directly; the press reads its current selection.
		editor.checkBoxGenerateXsdElementDeclaration.setSelection(true);
		press(editor, "電文定義書・電文処理定義書からwsdlおよびxsdを生成");
		String wsdl = read("tmp/soap/wsdl/order.wsdl");
		String xsd = read("tmp/soap/wsdl/order.xsd");
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
				project.getFile("tmp/soap/wsdl/order.xsd").getLocation().toFile());
		for (String name : new String[] { "getOrder", "cancelOrder", "GetOrderRequest",
				"GetOrderResponse", "CancelOrderRequest" }) {
			assertTrue(name, wsdl.contains("\"" + name + "\""));
		}
		assertTrue(xsd.contains("<xsd:element name=\"status\" type=\"xsd:string\"/>"));
		// One element declaration for each of the three distinct telegrams.
		assertEquals(3, count(xsd, "<xsd:element [^>]*type=\"tns:"));
		assertEquals(3, count(wsdl, "<wsdl:part [^>]*element=\"tns:"));
		assertTrue(wsdl.contains("location=\"http://localhost:"));

		// Unchecking switches the message parts from element to type and drops the element
		// declarations.
		editor.checkBoxGenerateXsdElementDeclaration.setSelection(false);
		press(editor, "電文定義書・電文処理定義書からwsdlおよびxsdを生成");
		wsdl = read("tmp/soap/wsdl/order.wsdl");
		xsd = read("tmp/soap/wsdl/order.xsd");
		assertEquals(0, count(xsd, "<xsd:element [^>]*type=\"tns:"));
		assertEquals(3, count(wsdl, "<wsdl:part [^>]*type=\"tns:"));
		// No dialogs means both runs completed without errors.
		assertTrue(dialogs.isEmpty());
	}

	@Test
	public void generatesJavaFromXsd() throws Exception {
		put("tmp/soap/wsdl/order.xsd", ("<xsd:schema xmlns:xsd=\""
				+ XMLConstants.W3C_XML_SCHEMA_NS_URI + "\" targetNamespace=\"http://example.com/"
				+ "order\"><xsd:complexType name=\"Order\"><xsd:annotation><xsd:documentation>注文"
				+ "</xsd:documentation></xsd:annotation><xsd:sequence><xsd:element name=\"id\""
				+ " type=\"xsd:int\"/></xsd:sequence></xsd:complexType><xsd:complexType name=\""
				+ "Item\"/></xsd:schema>").getBytes());
		final BlancoSOAPEditor editor = open("");
		press(editor, "xsdからJavaソースコードを生成");
		assertTrue(dialogs.isEmpty());
		assertTrue(read("blanco/main/com/example/order/Order.java").contains("int id;"));
		assertTrue(project.getFile("blanco/main/com/example/order/Item.java").exists());
	}
}
