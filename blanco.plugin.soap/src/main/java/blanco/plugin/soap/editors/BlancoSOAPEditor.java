/*
 * An Eclipse editor for a blancoSOAP configuration file that shows its settings as form widgets
 * and keeps them in step with the file's XML text, which has the shape blanco/target/blancosoap
 * with one attribute per setting. createPartControl lays out a two-column grid of three sections.
 * Its buttons copy bundled template meta files into project folders and run three generation
 * actions: concrete SAX, WSDL/XSD, and XSD to Java. It then loads values from the document and
 * hooks focus-lost handlers that write them back. saveToTextEditor rebuilds the XML from the
 * widgets, and loadFromTextEditor reads the attributes back. The widget fields are shared state
 * that stays null until createPartControl runs, so loading, saving and checkInputField depend on
 * it having run first.
 */
package blanco.plugin.soap.editors;

import blanco.commons.util.BlancoNameUtil;
import blanco.commons.util.BlancoXmlUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.actions.BlancoSAXGenerateAction;
import blanco.plugin.soap.actions.BlancoSOAPGenerateAction;
import blanco.plugin.soap.actions.BlancoXsdGenerateAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.dom.DOMResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Editor Widget for blancoSOAP Configuration Files.
 */
public class BlancoSOAPEditor extends TextEditor {
	/**
	 * Root Widget of this Editor.
	 */
	Composite top = null;

	/**
	 * Default name of the configuration file that this editor stores its settings in.
	 */
	public static final String TARGET_FILENAME = "blancosoap.blancofw";

	/**
	 * Same text as the title of the WSDL-section dialogs that create a new meta file.
	 */
	public static final String BLANCO_META_FILE_TELEGRAM = "電文定義書・電文処理定義書";

	/**
	 * Same text as the title of the SAX-section dialogs that create a new meta file.
	 */
	public static final String BLANCO_META_FILE_CONCRETESAX = "具象化SAXテンプレートファイル";

	/**
	 * Create new Editor Widget.
	 */
	public BlancoSOAPEditor() {
		// Registers the provider that loadFromTextEditor and saveToTextEditor later ask for the
		// document bound to the editor input.
		setDocumentProvider(new BlancoSOAPDocumentProvider());
	}

	/**
	 * Create Editor Window of blancoSOAP Configuration File.
	 * 
	 * @param parent The Composite for the editor window.
	 */
	public void createPartControl(final Composite parent) {
		// Kept in a field because every dialog and colour lookup below uses top for its shell or
		// display.
		top = parent;
		top.setSize(new Point(1000, 400));

		// Configure rows in this editor.
		final GridLayout layout = new GridLayout();
		// Two columns make each row a left cell and a right cell. The empty labels fill single
		// cells so that text and controls stay in their pairs. For example, the blank label just
		// below puts the title in the right column, and two blanks in a row give one empty spacer
		// row.
		layout.numColumns = 2;
		top.setLayout(layout);

		new Label(top, SWT.NONE).setText("");

		// Title of this editor.
		labelBlancoSOAPTitle = new Label(top, SWT.NONE);
		labelBlancoSOAPTitle.setText("BlancoSOAP設定ファイル エディタ");

		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");

		// Target ID
		labelBlancoSOAPSettingId = new Label(top, SWT.NONE);
		labelBlancoSOAPSettingId.setText("設定ID");
		textBlancoSOAPSettingId = new Text(top, SWT.BORDER);
		textBlancoSOAPSettingId.setText("blancoSOAP");
		// Read-only and never written by saveToTextEditor, so this value is display only.
		textBlancoSOAPSettingId.setEditable(false);

		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");

		// For BlancoSAX
		new Label(top, SWT.NONE).setText("具象化SAX (ConcreteSAX) セクション");

		// Meta Sax Directory
		new Label(top, SWT.NONE).setText("メタディレクトリ");
		// SWT.NONE makes the combo editable, so any typed path is accepted. select(0) only sets
		// the default, which loadFromTextEditor may overwrite later.
		comboMetaSaxDir = new Combo(top, SWT.NONE);
		comboMetaSaxDir.add("meta/soap/sax");
		comboMetaSaxDir.select(0);

		// Meta Sax Package
		new Label(top, SWT.NONE).setText("基準パッケージ");
		comboMetaSaxPackage = new Combo(top, SWT.NONE);
		comboMetaSaxPackage.add("myapp.sax");
		comboMetaSaxPackage.add("mycompany.myapp.sax");
		comboMetaSaxPackage.select(0);

		// Blank left cell so the button sits in the right column.
		new Label(top, SWT.NONE).setText("");
		// Create Meta file button.

		// 新規作成 
		buttonCreateMetaSaxFile = new Button(top, SWT.NONE);
		buttonCreateMetaSaxFile.setText("具象化SAXテンプレートファイル 新規作成");

		buttonCreateMetaSaxFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Writes the current widget values into the document before anything else, so a
				// new file is never created against settings that were only typed.
				saveToTextEditor();

				// Configration for a meta data folder name.
				if (comboMetaSaxDir.getText().length() == 0) {
					MessageDialog.openWarning(top.getShell(),
							"具象化SAXテンプレートファイル 新規作成",
							"メタディレクトリ名を指定してください。\n"
							+ "※メタディレクトリ名の一般的な設定値は 'meta/soap/sax' です。");
					return;
				}

				// Configration for a package name.
				if (comboMetaSaxPackage.getText().length() == 0) {
					MessageDialog.openWarning(top.getShell(),
							"具象化SAXテンプレートファイル 新規作成",
							"パッケージ名を指定してください。");
					return;
				}

				// The cast assumes the editor was opened on a workspace file. Any other input type
				// fails here with a ClassCastException.
				final IFileEditorInput input = (IFileEditorInput) getEditorInput();
				try {
					// メタ ディレクトリの存在を確認。なければ新規作成
					final IFolder folderMeta = BlancoSOAPPluginUtil.findFolder(
							input.getFile(), getProgressMonitor(),
							comboMetaSaxDir.getText());
					// A missing folder is created and the user is told about it. An existing
					// folder passes through silently.
					if (!folderMeta.exists()) {
						BlancoSOAPPluginUtil.createFolder(input.getFile(),
								getProgressMonitor(), comboMetaSaxDir
										.getText());

						MessageDialog
								.openInformation(top.getShell(),
										"メタディレクトリの作成",
										"メタディレクトリ ["
												+ comboMetaSaxDir.getText()
												+ "] を新規に作成しました。\n"
												+ "※初回にのみ必要な動作です。");
					}
					// メタディレクトリの存在を再確認。なければ新規作成
					if (!BlancoSOAPPluginUtil.findFolder(input.getFile(),
							getProgressMonitor(), comboMetaSaxDir.getText())
							.exists()) {
						// Reached only when the folder still does not exist after the first
						// branch, which gives the creation one more attempt before the file
						// dialog.
						BlancoSOAPPluginUtil.createFolder(input.getFile(),
								getProgressMonitor(), comboMetaSaxDir
										.getText());
					}
				} catch (CoreException e3) {
					// A folder error stops the action before the file-name dialog opens, so no
					// meta file is attempted.
					MessageDialog.openWarning(top.getShell(),
							"具象化SAXテンプレートファイル 新規作成", "メタディレクトリ作成に失敗しました。処理中断します。:"
									+ e3.toString());
					e3.printStackTrace();
					return;
				}

				try {
					// The bundle root as a local URL. Its path has the template's relative path
					// appended, so the template must ship inside the plugin under
					// meta/soap/sax/template.
					final URL localURL = getPluginRoot();

					// メタファイル名の入力 
					final InputDialog inputDialog = new InputDialog(top
							.getShell(), "具象化SAXテンプレートファイル 新規作成",
							"具象化SAXテンプレートファイル(メタファイル)をメタディレクトリ["
									+ comboMetaSaxDir.getText() + "]に作成します。"
									+ "具象化SAXテンプレートファイル" + "の新規ファイル名を入力してください。",
							"SampleConcreteSax.xml", new IInputValidator() {
								// Returning null accepts the name, and returning a message keeps
								// the dialog from accepting. A name must end in ".xml", which is
								// case-sensitive, so "A.XML" fails. It must also pass
								// BlancoNameUtil's file-name check and must not already exist in
								// the meta folder. For example, "SampleConcreteSax.xml" is refused
								// once a file of that name is there.
								public String isValid(final String newText) {
									if (newText.endsWith(".xml") == false) {
										return "ファイル名は .xmlで終了するように指定してください。";
									}
									if (BlancoNameUtil.isValidFileName(newText) == false) {
										return "ファイル名には "
												+ BlancoNameUtil
														.invalidFileNameChar()
												+ " は利用しないでください。";
									}
									// The folder is resolved relative to the project, not to the
									// edited file, so "meta/soap/sax" means that path under the
									// project root.
									final IFile newFileMeta = input.getFile()
											.getProject().getFolder(
													comboMetaSaxDir.getText())
											.getFile(newText);
									if (newFileMeta.exists() == true) {
										return "指定のファイルは既に存在しています。別のファイル名を指定してください。";
									}
									return null;
								}
							});

					// Cancel.
					if (inputDialog.open() == InputDialog.CANCEL) {
						// Cancel returns without creating any file. A meta folder created earlier
						// in this handler stays in place.
						inputDialog.close();
						return;
					}

					// 入力された値を取得
					final String newMetaFilename = inputDialog.getValue();
					// From here the name has already passed the validator, so it ends in .xml and
					// was free at the moment of checking.
					inputDialog.close();

					// メタファイルの新規作成 
					final InputStream inStream = new FileInputStream(localURL
							.getPath()
							+ "/meta/soap/sax/template/blancoConcreteSaxTemplate.xml");
					// The target is resolved from the combo text again here, using the same
					// project-relative rule as the validator.
					final IFile newFileMeta = input.getFile().getProject()
							.getFolder(comboMetaSaxDir.getText()).getFile(
									newMetaFilename);
					// The template is copied byte for byte into the new file. A CoreException here
					// goes to the catch below, which shows a warning.
					newFileMeta.create(inStream, true, getProgressMonitor());
					inStream.close();

					// 新規作成の情報により、メッセージを提示。
					MessageDialog
							.openInformation(
									top.getShell(),
									"具象化SAXテンプレートファイル 新規作成",
									"具象化SAXテンプレートファイル(メタファイル ["
											+ newMetaFilename
											+ "] をメタディレクトリ["
											+ comboMetaSaxDir.getText()
											+ "]に新規作成しました。\n"
											+ "このファイルを編集して、典型的なXMLファイルを設定してください。");

				} catch (CoreException e1) {
					// CoreException covers a failed create in the workspace, and IOException
					// covers a template that cannot be opened or read. Each case only warns and
					// returns.
					MessageDialog.openWarning(top.getShell(), "メタファイル",
							"メタファイルの新規作成に失敗しました。:" + e1.toString());
					e1.printStackTrace();
					return;
				} catch (IOException e2) {
					MessageDialog.openWarning(top.getShell(), "メタファイル",
							"メタファイルのコピーに失敗しました。:" + e2.toString());
					e2.printStackTrace();
					return;
				}
			}
		});

		// ソースコードの生成
		new Label(top, SWT.NONE).setText("");
		// Empty left cell above, and this button in the right column.
		buttonExecuteSax = new Button(top, SWT.NONE);
		buttonExecuteSax.setText("具象化SAX (ConcreteSAX) ソースコード生成");
		buttonExecuteSax.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					// checkInputField tests only the WSDL meta-folder field, so this SAX action
					// also stops when that field is empty, even though it does not use it.
					if (checkInputField() == false) {
						return;
					}
					// Disabled while generation runs. The finally block re-enables it on every
					// exit, including the early returns that follow.
					buttonExecuteSax.setEnabled(false);

					if (checkInputField() == false) {
						return;
					}

					final IFileEditorInput input = (IFileEditorInput) getEditorInput();

					// Unlike the create button, this action never creates the folder. A missing
					// folder aborts with a warning.
					if (input.getFile().getProject().getFolder(
							comboMetaSaxDir.getText()).exists() == false) {
						MessageDialog.openWarning(top.getShell(),
								"ソースコード生成", "メタディレクトリ ("
										+ comboMetaSaxDir.getText()
										+ ") が存在しません。処理を中断します。");
						return;
					}

					// The package is checked only after the folder, so an empty package with a
					// missing folder reports the folder problem first.
					if (comboMetaSaxPackage.getText().length() == 0) {
						MessageDialog.openWarning(top.getShell(), "具象化SAXテンプレートファイル 新規作成", "パッケージ名を指定してから処理を行ってください。処理を中断します。");
						return;
					}

					// コード生成実行
					BlancoSAXGenerateAction.process(input.getFile(), top
							.getShell(), getProgressMonitor(), comboMetaSaxDir
							.getText(), comboMetaSaxPackage.getText());

					// プロジェクトのリフレッシュ
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "blanco");
					// The three refreshes run only when generation returns normally, since an
					// exception jumps straight to the catch. They cover the blanco folder, the tmp
					// folder and the SAX meta folder.
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "tmp");
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), comboMetaSaxDir.getText());

				} catch (final Exception ex) {
					// Any exception is both printed to stderr and shown in full below, because the
					// dialog text holds the whole stack trace.
					ex.printStackTrace();

					// The stack trace is captured into a string so it can be placed in the error
					// dialog message.
					final StringWriter writer = new StringWriter();
					ex.printStackTrace(new PrintWriter(writer));
					writer.flush();
					MessageDialog.openError(top.getShell(), "ソースコード生成",
							"回復不能なエラーが発生.:" + ex.toString() + ": " + writer.toString());
				} finally {
					buttonExecuteSax.setEnabled(true);
				}
			}
		});

		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");

		// For BlancoWsdl
		new Label(top, SWT.NONE).setText("電文処理および電文定義セクション");

		// Meta WSDL Directory
		new Label(top, SWT.NONE).setText("メタディレクトリ");
		comboMetaWsdlDir = new Combo(top, SWT.NONE);
		// Default WSDL meta folder. loadFromTextEditor replaces it with the stored metawsdldir
		// attribute when one is present.
		comboMetaWsdlDir.add("meta/soap/wsdl");
		comboMetaWsdlDir.select(0);

		new Label(top, SWT.NONE).setText("");
		// Create Meta file button.
		
		// 新規作成

		buttonCreateMetaWsdlFile = new Button(top, SWT.NONE);
		buttonCreateMetaWsdlFile.setText("電文定義書・電文処理定義書 新規作成");
		buttonCreateMetaWsdlFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Same order as the SAX create button: save first, then check the folder field.
				// This section has no package field to check.
				saveToTextEditor();
				// Configration for a meta data folder name.
				if (comboMetaWsdlDir.getText().length() == 0) {
					MessageDialog.openWarning(top.getShell(),
							"電文定義書・電文処理定義書 新規作成",
							"メタディレクトリ名を指定してください。\n"
							+ "※メタディレクトリ名の一般的な設定値は 'meta/soap/wsdl' です。");
					return;
				}

				final IFileEditorInput input = (IFileEditorInput) getEditorInput();
				try {
					// メタ ディレクトリの存在を確認。なければ新規作成
					final IFolder folderMeta = BlancoSOAPPluginUtil.findFolder(
							input.getFile(), getProgressMonitor(),
							comboMetaWsdlDir.getText());
					if (!folderMeta.exists()) {
						BlancoSOAPPluginUtil.createFolder(input.getFile(),
								getProgressMonitor(), comboMetaWsdlDir
										.getText());

						MessageDialog
								.openInformation(top.getShell(),
										"メタディレクトリの作成",
										"メタディレクトリ ["
												+ comboMetaWsdlDir.getText()
												+ "] を新規に作成しました。\n"
												+ "※初回にのみ必要な動作です。");
					}
					// メタディレクトリの存在を再確認。なければ新規作成
					if (!BlancoSOAPPluginUtil.findFolder(input.getFile(),
							getProgressMonitor(), comboMetaWsdlDir.getText())
							.exists()) {
						BlancoSOAPPluginUtil.createFolder(input.getFile(),
								getProgressMonitor(), comboMetaWsdlDir
										.getText());
					}
				} catch (CoreException e3) {
					MessageDialog.openWarning(top.getShell(),
							"電文定義書・電文処理定義書 新規作成",
							"メタディレクトリ作成に失敗しました。処理中断します。:" + e3.toString());
					e3.printStackTrace();
					return;
				}

				try {
					final URL localURL = getPluginRoot();

					// メタファイル名の入力 
					final InputDialog inputDialog = new InputDialog(top
							.getShell(), "電文定義書・電文処理定義書 新規作成",
							"電文定義書・電文処理定義書(メタファイル)をメタディレクトリ["
									+ comboMetaWsdlDir.getText() + "]に作成します。"
									+ "電文定義書・電文処理定義書" + "の新規ファイル名を入力してください。",
							"blancoWsdlMeta.xls", new IInputValidator() {
								public String isValid(final String newText) {
									// The WSDL meta file is a spreadsheet, so names must end in
									// ".xls", and the default offered is "blancoWsdlMeta.xls". The
									// other rules match the SAX validator.
									if (newText.endsWith(".xls") == false) {
										return "ファイル名は .xlsで終了するように指定してください。";
									}
									if (BlancoNameUtil.isValidFileName(newText) == false) {
										return "ファイル名には "
												+ BlancoNameUtil
														.invalidFileNameChar()
												+ " は利用しないでください。";
									}
									final IFile newFileMeta = input.getFile()
											.getProject().getFolder(
													comboMetaWsdlDir.getText())
											.getFile(newText);
									if (newFileMeta.exists() == true) {
										return "指定のファイルは既に存在しています。別のファイル名を指定してください。";
									}
									return null;
								}
							});

					// Cancel.
					if (inputDialog.open() == InputDialog.CANCEL) {
						inputDialog.close();
						return;
					}

					// 入力された値を取得
					final String newMetaFilename = inputDialog.getValue();
					inputDialog.close();

					// メタファイルの新規作成 
					final InputStream inStream = new FileInputStream(localURL
							.getPath()
							+ "/meta/soap/wsdl/template/blancoWsdlTemplate.xls");
					final IFile newFileMeta = input.getFile().getProject()
							.getFolder(comboMetaWsdlDir.getText()).getFile(
									newMetaFilename);
					newFileMeta.create(inStream, true, getProgressMonitor());
					inStream.close();

					// 新規作成の情報により、メッセージを提示。
					MessageDialog
							.openInformation(
									top.getShell(),
									"電文定義書・電文処理定義書 新規作成",
									"電文定義書・電文処理定義書(メタファイル ["
											+ newMetaFilename
											+ "] をメタディレクトリ["
											+ comboMetaWsdlDir.getText()
											+ "]に新規作成しました。\n"
											+ "このファイルを編集して、電文処理定義・電文定義 関連情報を設定してください。");

				} catch (CoreException e1) {
					MessageDialog.openWarning(top.getShell(), "メタファイル",
							"メタファイルの新規作成に失敗しました。:" + e1.toString());
					e1.printStackTrace();
					return;
				} catch (IOException e2) {
					MessageDialog.openWarning(top.getShell(), "メタファイル",
							"メタファイルのコピーに失敗しました。:" + e2.toString());
					e2.printStackTrace();
					return;
				}
			}
		});

		// ソースコードの生成
		new Label(top, SWT.NONE).setText("");
		buttonExecuteWsdl = new Button(top, SWT.NONE);
		buttonExecuteWsdl.setText("電文定義書・電文処理定義書からwsdlおよびxsdを生成");
		buttonExecuteWsdl.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					if (checkInputField() == false) {
						return;
					}
					// Disabled during generation and restored in finally. Here checkInputField
					// actually tests this section's own folder field.
					buttonExecuteWsdl.setEnabled(false);
					if (checkInputField() == false) {
						return;
					}

					// Generation reads the WSDL folder and the element-declaration checkbox
					// straight from the widgets, so values not yet saved to the document still
					// apply.
					final IFileEditorInput input = (IFileEditorInput) getEditorInput();

					if (input.getFile().getProject().getFolder(
							comboMetaWsdlDir.getText()).exists() == false) {
						// A missing WSDL meta folder aborts before any generation, and the button
						// is still re-enabled by finally.
						MessageDialog.openWarning(top.getShell(),
								"ソースコード生成", "メタディレクトリ ("
										+ comboMetaWsdlDir.getText()
										+ ") が存在しません。処理を中断します。");
						return;
					}

					// コード生成実行
					BlancoSOAPGenerateAction.processBlancoSOAP(input.getFile(),
							top.getShell(), getProgressMonitor(),
							comboMetaWsdlDir.getText(),
							checkBoxGenerateXsdElementDeclaration
									.getSelection());

					// プロジェクトのリフレッシュ
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "blanco");
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "tmp");
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), comboMetaWsdlDir.getText());

				} catch (final Exception ex) {
					ex.printStackTrace();

					final StringWriter writer = new StringWriter();
					ex.printStackTrace(new PrintWriter(writer));
					writer.flush();
					MessageDialog.openError(top.getShell(), "ソースコード生成",
							"回復不能なエラーが発生.:" + ex.toString() + ": " + writer.toString());
				} finally {
					buttonExecuteWsdl.setEnabled(true);
				}
			}
		});

		// Additional Options for XML Generation
		new Label(top, SWT.NONE).setText("");
		// The group takes the right cell of this row. Its FillLayout stretches the single checkbox
		// across it.
		final Group group = new Group(top, SWT.NONE);
		group.setLayout(new FillLayout());
		group.setText("XML Schema生成オプション");
		checkBoxGenerateXsdElementDeclaration = new Button(group, SWT.CHECK);
		checkBoxGenerateXsdElementDeclaration.setText("要素宣言を生成");
		// Unchecked by default. loadFromTextEditor checks it only when the stored attribute equals
		// "true".
		checkBoxGenerateXsdElementDeclaration.setSelection(false);

		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("");

		// For XSD to Java Source
		new Label(top, SWT.NONE).setText("xsdからJavaソースコードを生成するセクション");

		// XSD Directory.
		new Label(top, SWT.NONE).setText("メタディレクトリ");
		comboMetaXsdDir = new Combo(top, SWT.NONE);
		// The default points under tmp, which every generate action in this editor refreshes after
		// it succeeds.
		comboMetaXsdDir.add("tmp/soap/wsdl");
		comboMetaXsdDir.select(0);

		new Label(top, SWT.NONE).setText("");

		// Create Source button.
		buttonExecuteXsd = new Button(top, SWT.NONE);
		buttonExecuteXsd.setText("xsdからJavaソースコードを生成");
		buttonExecuteXsd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					// As in the SAX section, this check looks only at the WSDL meta folder, so an
					// empty WSDL field blocks XSD generation too.
					if (checkInputField() == false) {
						return;
					}
					buttonExecuteXsd.setEnabled(false);

					if (checkInputField() == false) {
						return;
					}

					final IFileEditorInput input = (IFileEditorInput) getEditorInput();
					// The XSD folder is only checked for existence. Unlike the meta folders, it is
					// never created here.
					if (input.getFile().getProject().getFolder(
							comboMetaXsdDir.getText()).exists() == false) {
						MessageDialog.openWarning(top.getShell(),
								"ソースコード生成", "メタディレクトリ ("
										+ comboMetaXsdDir.getText()
										+ ") が存在しません。処理を中断します。");
						return;
					}

					BlancoXsdGenerateAction.process(input.getFile(), top
							.getShell(), getProgressMonitor(), comboMetaXsdDir
							.getText());

					// プロジェクトのリフレッシュ
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "blanco");
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), "tmp");
					BlancoSOAPPluginUtil.refreshFolder(input.getFile(),
							getProgressMonitor(), comboMetaXsdDir.getText());

				} catch (final Exception ex) {
					ex.printStackTrace();

					final StringWriter writer = new StringWriter();
					ex.printStackTrace(new PrintWriter(writer));
					writer.flush();
					MessageDialog.openError(top.getShell(), "ソースコード生成",
							"回復不能なエラーが発生.:" + ex.toString() + ": " + writer.toString());
				} finally {
					buttonExecuteXsd.setEnabled(true);
				}
			}
		});

		// 注釈
		new Label(top, SWT.NONE).setText("");
		// Both note labels sit in the right column, after blank left cells.
		new Label(top, SWT.NONE)
				.setText("※各々の設定値は blancosoap.blancofwファイルに平文で格納されます。");
		new Label(top, SWT.NONE).setText("");
		new Label(top, SWT.NONE).setText("※メタディレクトリは通常変更せずに利用します。");

		// From the file, set each values.
		loadFromTextEditor();

		// For saving every time a input field loses their focuses.
		setFocusLostHandler(comboMetaSaxDir);
		// Each listed control rewrites the document when it loses focus. The checkbox is included
		// so that toggling it and moving away is saved. These hooks are added after
		// loadFromTextEditor has filled the widgets.
		setFocusLostHandler(comboMetaSaxPackage);
		setFocusLostHandler(comboMetaWsdlDir);
		setFocusLostHandler(comboMetaXsdDir);
		setFocusLostHandler(checkBoxGenerateXsdElementDeclaration);
	}

	/**
	 * Get root path name of blancosoap plugins (Template files etc...).
	 * 
	 * @return Root path name of blancoSOAP plugin.
	 * 
	 * @throws IOException
	 *             Thrown when URL converting error happens.
	 */
	public static URL getPluginRoot() throws IOException {
		// getEntry("/") gives a URL for the bundle root. Platform.asLocalURL turns it into a local
		// file URL, so getPath can feed FileInputStream.
		final URL relativeURL = BlancoSOAPPlugin.getDefault().getBundle()
				.getEntry("/");
		return Platform.asLocalURL(relativeURL);
	}

	/**
	 * To save all of contents when the focus loss of Text, Combo widget.
	 * 
	 * @param target
	 *            The target control of text or combo.
	 */
	private void setFocusLostHandler(final Control target) {
		// Only focus loss matters, and every such event calls saveToTextEditor, which changes the
		// document only when the generated text differs.
		target.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				// do nothing
			}

			public void focusLost(final FocusEvent e) {
				// When the focus is lost, synchronize text data to editor.
				saveToTextEditor();
			}
		});
	}

	/**
	 * Set the focus of the editor.
	 */
	public void setFocus() {
		// do nothing.
	}

	/**
	 * Load text into widgets from Text Editor area.
	 */
	public void loadFromTextEditor() {
		// The text is turned into bytes with the platform default charset, the same one
		// saveToTextEditor uses when it turns bytes back into a String.
		final String editorText = getDocumentProvider().getDocument(
				getEditorInput()).get();
		final DOMResult result = BlancoXmlUtil
				.transformStream2Dom(new ByteArrayInputStream(editorText
						.getBytes()));
		// Only a Document root is read. Any other result leaves every widget at its default.
		Node rootNode = result.getNode();

		if (rootNode instanceof Document) {
			// It must be a Document
			final Document rootDocument = (Document) rootNode;

			final Element elementBlancoSoap = BlancoXmlUtil.getElement(
					rootDocument, "blanco/target/blancosoap");
			// A file without the blanco/target/blancosoap path leaves all widgets at their
			// defaults, with no error.
			if (elementBlancoSoap == null) {
				return;
			}

			// Under the DOM API, getAttribute returns an empty string for an absent attribute, not
			// null. So hasAttribute is checked, and a missing attribute leaves the field at its
			// default.
			if (elementBlancoSoap.hasAttribute("metawsdldir")) {
				comboMetaWsdlDir.setText(elementBlancoSoap
						.getAttribute("metawsdldir"));
			}
			if (elementBlancoSoap.hasAttribute("metasaxdir")) {
				comboMetaSaxDir.setText(elementBlancoSoap
						.getAttribute("metasaxdir"));
			}
			if (elementBlancoSoap.hasAttribute("metasaxpackage")) {
				comboMetaSaxPackage.setText(elementBlancoSoap
						.getAttribute("metasaxpackage"));
			}

			if (elementBlancoSoap.hasAttribute("metaxsddir")) {
				comboMetaXsdDir.setText(elementBlancoSoap
						.getAttribute("metaxsddir"));
			}

			if (elementBlancoSoap.hasAttribute("generatexsdelementdeclaration")) {
				// Only the exact string "true" checks the box, so "TRUE", "yes" or "" all leave it
				// unchecked.
				checkBoxGenerateXsdElementDeclaration
						.setSelection(elementBlancoSoap.getAttribute(
								"generatexsdelementdeclaration").equals("true"));
			}
		}
	}

	/**
	 * Save contents of this editor to Text Editor.
	 * 
	 */
	public void saveToTextEditor() {
		// Document作成
		final Document document = BlancoXmlUtil.newDocument();

		// A fresh document is built on every save, holding only blanco/target/blancosoap with five
		// attributes. Anything else in the text, such as other elements under target or comments,
		// is dropped by the next save.
		final Element blanco = document.createElement("blanco");
		document.appendChild(blanco);

		final Element target = document.createElement("target");
		blanco.appendChild(target);

		final Element blancosoap = document.createElement("blancosoap");
		target.appendChild(blancosoap);

		// These attribute names must match the ones loadFromTextEditor reads, or a saved value
		// would not come back on reopen.
		blancosoap.setAttribute("metawsdldir", comboMetaWsdlDir.getText());
		blancosoap.setAttribute("metasaxdir", comboMetaSaxDir.getText());
		blancosoap
				.setAttribute("metasaxpackage", comboMetaSaxPackage.getText());
		blancosoap.setAttribute("metaxsddir", comboMetaXsdDir.getText());
		// The boolean is stored as the literal "true" or "false", which is the form
		// loadFromTextEditor compares against.
		blancosoap.setAttribute("generatexsdelementdeclaration",
				checkBoxGenerateXsdElementDeclaration.getSelection() ? "true"
						: "false");

		// 文字列化の本体
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Serialises into memory. A flush on a ByteArrayOutputStream does not fail in practice, so
		// an IOException is rethrown as an unchecked exception.
		BlancoXmlUtil.transformDom2Stream(document, outStream);
		try {
			outStream.flush();
		} catch (final IOException e) {
			throw new IllegalArgumentException("想定しない例外が発生しました。"
					+ e.toString());
		}

		// DOMから文字列へ変換
		final String currentText = new String(outStream.toByteArray());

		// 内容が変化した場合、テキストエディタへ反映
		final String pastEditorText = getDocumentProvider().getDocument(
				getEditorInput()).get();
		// Setting the document only when the text differs avoids a change event, and so a needless
		// dirty mark, when a focus loss changed nothing.
		if (!pastEditorText.equals(currentText)) {
			// 置き換えの実行
			getDocumentProvider().getDocument(getEditorInput()).set(
					currentText);
		}
	}

	/**
	 * When saving, should we permit using a dialog for inputting file name?
	 */
	public boolean isSaveAsAllowed() {
		// Save As is turned off, so the settings always go back to the file the editor was opened
		// on.
		return false;
	}

	/**
	 * When closing the editor, should we permit saving the contents of the
	 * editor?
	 */
	public boolean isSaveOnCloseNeeded() {
		// Tells the workbench to offer saving unsaved changes when the editor closes.
		return true;
	}

	/**
	 * This method will check of the contents of input fields. If there is no
	 * value, this method will make its field background to yellow.
	 * 
	 * @return The result of checking whether form values are fine. If OK, the
	 *         value is 'true'.
	 */
	final boolean checkInputField() {
		// Only the WSDL meta-folder combo is checked. Empty text turns it yellow, opens one
		// warning dialog and returns false. Otherwise it gets the info background colour and the
		// method returns true. For example, "" gives yellow and false, and "meta/soap/wsdl" gives
		// true.
		boolean isError = false;

		if (comboMetaWsdlDir.getText().length() == 0) {
			comboMetaWsdlDir.setBackground(top.getDisplay().getSystemColor(
					SWT.COLOR_YELLOW));
			isError = true;
		} else {
			comboMetaWsdlDir.setBackground(top.getDisplay().getSystemColor(
					SWT.COLOR_INFO_BACKGROUND));
		}

		if (isError) {
			MessageDialog.openWarning(top.getShell(), "必須項目への入力が足りません",
					"必須項目への入力が足りません。\nハイライト表示されている必須項目に値を入力してください");
		}

		return !isError;
	}

	/**
	 * main title label.
	 */
	private Label labelBlancoSOAPTitle = null;

	/**
	 * Label for the read-only setting-ID row.
	 */
	private Label labelBlancoSOAPSettingId = null;

	/**
	 * Read-only field that shows the fixed setting ID "blancoSOAP".
	 */
	private Text textBlancoSOAPSettingId = null;

	/**
	 * Meta Sax Directory input field
	 */
	Combo comboMetaSaxDir = null;

	/**
	 * Meta Sax Package input field
	 */
	Combo comboMetaSaxPackage = null;

	/**
	 * Meta WSDL Directory input field
	 */
	Combo comboMetaWsdlDir = null;

	/**
	 * Meta XSD Directory input field
	 */
	Combo comboMetaXsdDir = null;

	/**
	 * Execute button
	 */
	Button buttonExecuteWsdl = null;

	/**
	 * Create Meta WSDL file.
	 */
	private Button buttonCreateMetaWsdlFile = null;

	/**
	 * Execute button for BlancoSAX
	 */
	Button buttonExecuteSax = null;

	/**
	 * Button that copies the concrete SAX template into the SAX meta folder under a new name.
	 */
	private Button buttonCreateMetaSaxFile = null;

	/**
	 * Execute button for generating Java source from xsd
	 */
	Button buttonExecuteXsd = null;

	/**
	 * Holds whether generated XSD must contain elementDeclaration.
	 */
	Button checkBoxGenerateXsdElementDeclaration = null;
}
