/*
 * Appends timestamped lines and exception stack traces to one log file and echoes them to the
 * console, through a single shared instance. The first call to salvar or erro builds that
 * instance, which picks the log directory by operating system, creates the directory and file if
 * absent, and keeps the file for later writes. Each write opens the file in append mode and closes
 * it afterwards, so no handle stays open between calls.
 */
package br.gov.am.sefaz.assinador.dk.log;

import br.gov.am.sefaz.assinador.dk.client.Constante;
import br.gov.am.sefaz.assinador.dk.enums.SistemaOperacional;
import br.gov.am.sefaz.assinador.dk.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log extends Logger {

	private File dir = null;
	private File f = null;
	/**
	 * Created on first use by getInstance and reused for the life of the class.
	 */
	private static Log instance = null;

	public static Log getInstance() {
		if (instance == null) {
			instance = new Log();
		}
		return instance;
	}

	private Log() {
		super(Logger.class.getName(), null);
		try {
			SistemaOperacional so = Utils.getSo();
			if (so == SistemaOperacional.WINDOWS) {
				this.dir = new File(Constante.LOG_DIR);
			} else {
				this.dir = new File(Constante.LOG_DIR_UNIX);
			}

			if (!this.dir.isDirectory()) {
				this.dir.mkdirs();
			}

			createFile();

		} catch (IOException e) {
			error(e);
		}
	}

	private boolean createFile() throws IOException {
		boolean arquivoCriado = false;
		this.f = new File(this.dir, Constante.FILENAME);
		// An existing file is kept and appended to; createFile then returns false.
		if (!this.f.exists()) {
			arquivoCriado = this.f.createNewFile();
		}
		return arquivoCriado;
	}

	private void save(final String msg) {
		try (FileWriter fw = new FileWriter(this.f, true)) {
			BufferedWriter arq = new BufferedWriter(fw);
			final String hours = Utils.getStrHours();
			final String txt = new StringBuilder(hours).append("\t").append(msg).append("\n").toString();
			arq.write(txt);
			// Flushes the buffer before try-with-resources closes fw, so the text reaches the
			// file.
			arq.flush();
			// println adds a second newline after the one already in txt.
			System.out.println(txt);
		} catch (IOException e) {
			error(e);
		}
	}

	public static void salvar(String output) {
		Log.getInstance().save(output);
	}

	public static void salvar(StringBuilder output) {
		Log.getInstance().save(output.toString());
	}

	private void error(Throwable e) {
		try (FileWriter fw = new FileWriter(this.f, true)) {
			PrintWriter pw = new PrintWriter(fw);
			e.printStackTrace(pw);
			pw.flush();
			// After the file copy, the exception also goes to this Logger at SEVERE and to
			// standard error.
			super.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
		} catch (IOException ioe) {
			super.log(Level.SEVERE, ioe.getMessage(), ioe);
		}
	}

	public static void erro(Throwable e) {
		Log.getInstance().error(e);
	}

}
