package br.gov.am.sefaz.assinador.dk.util;

import br.gov.am.sefaz.assinador.dk.dto.FileDTO;
import br.gov.am.sefaz.assinador.dk.enums.SistemaOperacional;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.log.Log;
import br.gov.am.sefaz.assinador.dk.model.CartorioKeyManager;
import br.gov.am.sefaz.assinador.dk.model.Documento;
import br.gov.am.sefaz.assinador.dk.model.PdfUpload;
import br.gov.am.sefaz.util.assinatura.Certificado;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.SimpleBookmark;
import com.itextpdf.text.pdf.codec.Base64;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;


/**
 * Classe utilitária
 *
 */
public class Utils {

	/**
	 * strToDate logs and returns null instead of throwing, so a bad pattern here would leave this
	 * constant null rather than fail class loading.
	 */
	public static final Date DT_CORTE_LAYER_MULTIPLAS_PAGINAS = strToDate("05/11/2019", "dd/MM/yyyy"); 
	
	/**
	 * @throws IllegalStateException sempre
	 */
	private Utils() {
		// Throwing, not just hiding the constructor, also stops creation through reflection.
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Obtém a data atual.
	 *
	 * @return Date com a data atual
	 */
	public static Date getDataAtual() {
		return Calendar.getInstance().getTime();
	}

	/**
	 * Formata a hora atual com o padrão: {@code HH:mm:ss}.
	 *
	 * @return horário no formato {@code String}
	 */
	public static String getStrHours() {
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		Date d = new Date(System.currentTimeMillis());
		return df.format(d);
	}

	/**
	 * Formata a data e hora atual com o padrão: {@code dd/MM/yyyy HH:mm:ss}.
	 *
	 * @return horário no formato {@code String}
	 */
	public static String getStrDataHora() {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date d = new Date(System.currentTimeMillis());
		return df.format(d);
	}

	/**
	 * Complementa a {@link String} com o caracter passado até atingir o tamanho informado.
	 *
	 * @param str {@link String} a ser completada
	 * @param length Tamanho final
	 * @param fill Caracter a ser anexado
	 * @return String com o tamanho informado preenchida com o caracter informado
	 */
	public static String lpad(String str, int length, String fill) {
		// len stops the loop once an insert no longer grows the text, so an empty fill cannot loop
		// forever. A fill longer than one character can overshoot: lpad("7", 4, "00") gives
		// "00007".
		int len = -1;
		// A null str throws here, while rpad treats null as empty.
		StringBuilder aux = new StringBuilder(str);
		while (aux.length() < length && aux.length() > len) {
			len = aux.length();
			aux.insert(0, fill);
		}
		return aux.toString();
	}

	/**
	 * Complementa a {@link String} com o caracter passado até atingir o tamanho informado.
	 *
	 * @param str {@link String} a ser completada
	 * @param length Tamanho final
	 * @param fill Caracter a ser anexado
	 * @return String com o tamanho informado preenchida com o caracter informado
	 */
	public static String rpad(String str, int length, String fill) {
		int len = -1;
		StringBuilder aux = new StringBuilder(str == null ? "" : str);
		// Same guard as lpad: rpad("7", 4, "00") gives "70000".
		while (aux.length() < length && aux.length() > len) {
			len = aux.length();
			aux.append(fill);
		}
		return aux.toString();
	}

	/**
	 * Complementa a {@link StringBuilder} com o caracter passado até atingir o tamanho informado.
	 *
	 * @param str {@link String} a ser completada
	 * @param length Tamanho final
	 * @param fill Caracter a ser anexado
	 * @return String com o tamanho informado preenchida com o caracter informado
	 */
	public static StringBuilder rpad(StringBuilder str, int length, String fill) {
		// Appends to the given builder in place and returns that same instance.
		int len = -1;
		while (str.length() < length && str.length() > len) {
			len = str.length();
			str.append(fill);
		}
		return str;
	}

	/**
	 * Aguarda o tempo passado em milisegundos.
	 *
	 * @param milisegundos Tempo em milisegundos a ser aguardado
	 */
	public static void sleep(int milisegundos) {
		try {
			Thread.sleep(milisegundos);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption. The sleep
			// ends early.
			Thread.currentThread().interrupt();
			Log.erro(e);
		}
	}

	/**
	 * 
	 * Transforma uma string em uma string mascarada seguindo o exemplo abaixo<br>
	 * <b>"_" -> qualquer que seja o elemento a ser mantido caso estejam dentro do tamanho da string
	 * original</b><br>
	 * <b>"qualquer" -> qualquer informação fixa a ser retornado na string resultante</b><br>
	 * <code>Utils.mask("13456", "000_00")</code><br>
	 * <code>--> 000100</code><br>
	 * 
	 *
	 * @param valor a {@link String} a ser mudado
	 * @param mask a {@link String} com a máscara a ser aplicada
	 * @return {@link String} mascarada
	 */
	public static String mask(String valor, String mask) {

		StringBuilder result = new StringBuilder("");
		int j = 0;

		if ((valor == null) || (mask == null)) {
			return null;
		}

		for (int i = 0; i < mask.length(); i++) {
			// Each '_' placeholder takes the next char of valor. When valor runs out, the
			// rest of the mask, fixed chars included, is dropped: mask("12", "_-_-_") gives
			// "1-2-". Extra chars of valor are ignored.
			if (mask.charAt(i) == '_') {
				if (j >= valor.length()) {
					break;
				}

				result.append(valor.charAt(j++));
			} else {
				result.append(mask.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * @param valor1 valor
	 * @param valor2 valor default
	 * @return Se o valor1 for nulo, retorna o valor2, do contrário retorna o valor1
	 */
	public static String nvl(String valor1, String valor2) {
		return (valor1 != null) ? valor1 : valor2;
	}

	/**
	 * Converte a entrada inserida em byte[].
	 *
	 * @param is InputStream a ser convertida
	 * @return dados em formato byte[]
	 * @throws IOException erro de leitura de dados
	 */
	public static byte[] readFile(InputStream is) throws IOException {

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte bFile[] = new byte[8196];

	    try {
	        int lidos;
	        // Reading stops at end of stream or on a zero-length read. A read error is logged and
	        // thrown, so no partial content is returned. The stream is not closed here.
	        while((lidos = is.read(bFile)) > 0) {
	          baos.write(bFile, 0, lidos);
	        }
	    } catch (Exception e) {        
	        Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
	        throw e;
	    }
	    
	    return baos.toByteArray();
	 }

	/**
	 * Grava a entrada inserida em um arquivo temporário.
	 *
	 * @param is InputStream a ser copiada para o disco
	 * @param size quantidade máxima de bytes a ser gravada
	 * @return dados em formato File previamente gravado em disco
	 * @throws IOException erro de leitura de dados
	 */
	public static File readFileOs(InputStream is, long size) throws IOException {

	    FileOutputStream fos = null;
	    File file = null;
	    int soma = 0;
	    byte bFile[] = new byte[8196];

	    try {
	    	file = File.createTempFile("tmp_", ".pdf");
		    fos = new FileOutputStream(file);
		    int length;
	        // The limit is checked before each read, and no read asks for more than is left, so the
	        // file holds at most size bytes and nothing past them is taken from the stream.
	        while(soma < size && (length = is.read(bFile, 0, (int) Math.min(bFile.length, size - soma))) > 0) {
	          fos.write(bFile, 0, length);
	          soma += length;
	          fos.flush();
	        }
	    } catch (Exception e) {        
	        Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
	        // On any error null is returned.
	        file = null;
	    } finally {
	    	if (fos != null) {
	    		try {
					fos.close();
				} catch (Exception e) {
					Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
				}
	    	}
	    }    
	    return file;
	 }

    public static String readFileString(File file) throws IOException  {
        StringBuilder sb = new StringBuilder();
        String retorno = null;

        // FileReader decodes with the platform default charset.
        try (FileReader fileReader = new FileReader(file)) {
            char[] charArray = new char[1024];
            int numCharsRead;
           
            while ((numCharsRead = fileReader.read(charArray)) > 0) {
                sb.append(charArray, 0, numCharsRead);
            }
            retorno = sb.toString();  
        } 
        
        return retorno;
    }
    
	/**
	 * Adapta o {@link Certificado} digital para uso.
	 *
	 * @param certificado Certificado a ser adptado
	 * @return SSLContext com o certificado plugado
	 * @throws NoSuchAlgorithmException Algoritmo de proteção não existe
	 * @throws UnrecoverableKeyException Erro não recuperável na chave
	 * @throws KeyStoreException Erro no Repositório de chaves
	 * @throws KeyManagementException O gerenciador de chave não tem o algoritmo especificado
	 */
	public static SSLContext getSSLContext(Certificado certificado) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// With no certificate the array stays empty, so the context offers no client certificate.
		KeyManager[] kms = new KeyManager[0];
		
		if (certificado != null) {
			final KeyStore keyStore = certificado.getKs();
			// Failures from kmf.init propagate as the declared checked exceptions. Only the
			// wrapping below is turned into IllegalArgumentException.
			kmf.init(keyStore, certificado.getSenha().toCharArray());
			
			try {
				kms = new KeyManager[1];
				// kms has one slot, so if the factory returns several key managers only the last
				// wrapped one is kept. A key manager that is not an X509KeyManager fails the cast
				// and ends in the IllegalArgumentException.
				for (final KeyManager km : kmf.getKeyManagers()) {
					final X509KeyManager x509km = (X509KeyManager) km;
					final CartorioKeyManager ckm = new CartorioKeyManager();
					ckm.setKeyStore(keyStore);
					ckm.setDefaultX509KeyManager(x509km);
					ckm.setClientAlias(certificado.getAlias());
					kms[0] = ckm;
				}
			} catch (Exception e) {
				Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
				throw new IllegalArgumentException(certificado.getAlias() + " - nao foi possivel recuperar a chave.");
			}
		}

		// A null trust manager array makes JSSE use its default trust managers.
		context.init(kms, null, new SecureRandom());
		
		return context;
	}

	public static String dateToString(Date data, String formato) {
		// A new SimpleDateFormat is built per call, since instances are not thread-safe.
		SimpleDateFormat formatBra = new SimpleDateFormat(formato);
		return formatBra.format(data);
	}

	/**
	 * Escreve em arquivo texto.
	 *
	 * @param conteudo Dados em byte[]
	 * @return arquivo criado
	 */
	public static File writeFile(byte[] conteudo) {
	    FileOutputStream fos = null;
	    File f = null;
		try {
			// Null comes back when the temp file could not be created or written.
			f = File.createTempFile("txt_", ".txt");
		    fos = new FileOutputStream(f);
		    fos.write(conteudo);
		    fos.flush();
		} catch (Exception e) {
		    Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		    f = null;
		} finally {
		    try {
				if (fos != null) {
				    fos.close();
				}
			} catch (Exception e) {
				 Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
			}
		}   
		return f;
	}
	
	/**
	 * Escreve em arquivo PDF.
	 *
	 * @param conteudo Dados em byte[]
	 * @return arquivo criado
	 */
	public static File writePdf(byte[] conteudo) {
	    FileOutputStream fos = null;
	    File f = null;
		try {
			// Null comes back when the temp file could not be created or written.
			f = File.createTempFile("tmp_", ".pdf");
		    fos = new FileOutputStream(f);
		    fos.write(conteudo);
		    fos.flush();
		} catch (Exception e) {
		    Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		    f = null;
		} finally {
		    try {
				if (fos != null) {
				    fos.close();
				}
			} catch (Exception e) {
				 Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
			}
		}   
		return f;
	}


	/**
	 * Divide um documento PDF por tamanho.
	 * 
	 * @param f Arquivo a ser dividido
	 * @param resultFileSize Tamanho máximo dos arquivos resultantes
	 * @return {@link List} de arquivos divididos
	 * @throws SistemaException erro ao ler ou dividir o arquivo
	 */
	public static List<String> splitPDFBySize(File f, long resultFileSize) throws SistemaException {
		List<String> ret = new ArrayList<>();
		PdfReader reader = null;
		try {
			int fileNumber = 1;
			String pdfPath = f.getAbsolutePath();
			RandomAccessFileOrArray rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(pdfPath));
			reader = new PdfReader(rafoa, null);

			Document doc = new Document();
			File tmpFile = File.createTempFile(f.getName(), "." + fileNumber + ".pdf");
			PdfSmartCopy psc = new PdfSmartCopy(doc, new FileOutputStream(tmpFile));
			doc.open();
			int numPages = reader.getNumberOfPages();
			long curSize = 0;
			String splitFileName = tmpFile.getAbsolutePath();
			for (int i = 1; i <= numPages; i++) {
				// Pages are numbered from 1. A curSize of 0 after the first page means the
				// previous part was just closed, so a new part is started.
				if (curSize == 0 && i != 1) {
					doc = new Document();
					fileNumber++;
					tmpFile = File.createTempFile(f.getName(), "." + fileNumber + ".pdf");
					String fileName = tmpFile.getAbsolutePath();
					psc = new PdfSmartCopy(doc, new FileOutputStream(tmpFile));
					doc.open();
					splitFileName = fileName;
				}
				psc.addPage(psc.getImportedPage(reader, i));
				curSize = psc.getCurrentDocumentSize();
				// A part is closed once it passes the limit after a page is added. So a part can
				// exceed resultFileSize by up to one page, and a page larger than the limit forms
				// a part of its own.
				if (curSize > resultFileSize || i == numPages) {
					doc.close();
					curSize = 0;
					ret.add(splitFileName);
				}
			}
		} catch (NullPointerException npe) {
			throw new SistemaException("Arquivo pdf com erro e não pode ser assinado. Tente regerar o arquivo.");
		} catch (Exception i) {
			throw new SistemaException(i);
		} finally {
			// Closing the reader also closes its random-access source.
			if (reader != null) {
				reader.close();
			}
		}

		return ret;
	}

	/**
	 * Formata o tamanho (em bytes) em padrão legível.
	 *
	 * @param tamanho valor inteiro de longa precisão
	 * @return texto formatado do valor em bytes
	 */
	public static String getPadraoTamanho(long tamanho) {

		float fTamanho = tamanho;
		String suflixo = " B";

		// Thresholds are strict: exactly 1024 bytes stays "1024 B", and exactly 1048576 bytes
		// gives "1024 KB".
		if (tamanho > 1048576) {
			BigDecimal valorExato = BigDecimal.valueOf(fTamanho / (1024 * 1024)).setScale(1, RoundingMode.HALF_DOWN);
			fTamanho = valorExato.floatValue();
			suflixo = " MB";
		} else if (tamanho > 1024) {
			BigDecimal valorExato = BigDecimal.valueOf(fTamanho / 1024).setScale(1, RoundingMode.HALF_DOWN);
			fTamanho = valorExato.floatValue();
			suflixo = " KB";
		}
		// Dropping ".0" and using a comma gives Brazilian decimal style: 1536 gives "1,5 KB", 2048
		// gives "2 KB", 500 gives "500 B".
		return (fTamanho + suflixo).replace(".0", "").replace(".", ",");
	}

	/**
	 * Formata texto json.
	 *
	 * @param texto informação a ser formatada
	 * @return informação formatada
	 */
	public static String formatJsonValue(String texto) {
		// Order matters. Control characters and backslashes become spaces before runs of
		// whitespace are collapsed, so a, two newlines, a quote, b and a backslash give "a
		// &quot;b".
		return texto == null ? texto : texto.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\"", "&quot;").replace("\\", " ").replaceAll("\\s\\s+", " ").trim();
	}

	/**
	 * Despeja o buffer de leitura da entrada passada.
	 *
	 * @param is InputStream a ser despejada
	 */
	public static void despeja(InputStream is) {

		try {
			// Only bytes available without blocking are discarded, one at a time. Data still to
			// arrive is left in the stream.
			while (is.available() > 0) {
				if(is.read() <= -1) {
					break;
				}
			}
		} catch (IOException e) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Despeja o buffer de leitura da entrada passada.
	 *
	 * @param is InputStream a ser despejada
	 * @param tamanhoDespejado quantidade de bytes a ser descartada
	 */
	public static void despejaDis(DataInputStream is, long tamanhoDespejado) {

		try {
			is.skipBytes((int) tamanhoDespejado);
		} catch (IOException e) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Converte texto para base64.
	 *
	 * @param item texto a ser codificado
	 * @return texto codificado base64
	 */
	public static String base64Encode(String item) {

		if (item != null) {
			// Uses the platform default charset. base64EncodeUtf8 fixes UTF-8 instead.
			return DatatypeConverter.printBase64Binary(item.getBytes());
		}

		return null;
	}

	/**
	 * Converte texto para base64 usando UTF-8.
	 *
	 * @param item texto a ser codificado
	 * @return texto codificado base64
	 */
	public static String base64EncodeUtf8(String item) {

		if (item != null) {
			return DatatypeConverter.printBase64Binary(item.getBytes(StandardCharsets.UTF_8));
		}

		return null;
	}

	/**
	 * Tranforma o texto base64 em texto UTF-8.
	 *
	 * @param texto texto a ser decodificado
	 * @return texto decodificado
	 */
	public static String base64Decode(String texto) {
		return new String(DatatypeConverter.parseBase64Binary(texto), StandardCharsets.UTF_8);
	}

	/**
	 * Tranforma o texto em Date.
	 *
	 * @param data texto codificado em uma data
	 * @param formato padrão da data
	 * @return data a partir de texto passado
	 */
	public static Date strToDate(String data, String formato) {
		try {
			SimpleDateFormat formatBra = new SimpleDateFormat(formato);
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing. Any parse failure gives null.
			return formatBra.parse(data);
		} catch (Exception e) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Abre o arquivo em uma aplicação.
	 * 
	 * @param filePath caminho absoluto do arquivo
	 * @throws SistemaException ocorreu um erro não esperado
	 */
	public static void openFileExternal(String filePath) throws SistemaException {

		try {

			File pdfFile = new File(filePath);

			if (!pdfFile.exists()) {
				throw new SistemaException("Arquivo não existe!");
			}

			if (!Desktop.isDesktopSupported()) {
				throw new SistemaException("Opção não suportada!");
			}

			Desktop.getDesktop().open(pdfFile);
		} catch (SistemaException ex) {
			throw ex;
		} catch (Exception ex) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Obtém o tipo de sistema operacional que a aplicação está sendo executada.
	 *
	 * @return sistema operacional
	 */
	public static SistemaOperacional getSo() {

		// Matches fragments of the lowercased name. A missing property or any other system falls
		// back to UNIX.
		String so = System.getProperty("os.name");

		if (so != null) {
			so = so.toLowerCase();
			if (so.indexOf("indows") > -1) {
				return SistemaOperacional.WINDOWS;
			} else if (so.indexOf("mac") > -1) {
				return SistemaOperacional.MAC;
			} else if (so.indexOf("inux") > -1) {
				return SistemaOperacional.LINUX;
			}
		}

		return SistemaOperacional.UNIX;
	}

	/**
	 * Tenta recuperar arquivo pdf que contenha imagem sem link com o seu arquivo.
	 * 
	 * @param file Arquivo original a ser recuperado
	 * @param seDocumentoPdfNaoAssinado indica se o documento ainda não está assinado
	 * @return leitor e arquivo resultantes da verificação
	 * @throws IOException Arquivo inválido
	 * @throws SistemaException Arquivo protegido por senha ou erro na correção
	 */
	public static FileDTO restauraPdfSeDefeituoso(File file, boolean seDocumentoPdfNaoAssinado) throws IOException, SistemaException {

		String filePath = file.getAbsolutePath();
		Document d = null;
		File tmp = null;
		FileOutputStream fos = null;
		PdfCopy copy = null;
		PdfReader pr = null;
		RandomAccessFileOrArray rafoa = null;
		
		// When the flag is false the file is opened below as it is, with no rebuild, permission or
		// rotation step.
		if (seDocumentoPdfNaoAssinado) {
			try {
				rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(filePath));
				pr = new PdfReader(rafoa, null);
				// May swap in a reader and file with rewritten bookmark titles. The first reader
				// is then closed here.
				FileDTO dto = verificaRebuildRedmine(pr, file);
				if (dto != null) {
					pr.close();
					pr = dto.getPdfReader();
					file = dto.getArquivo();
				}
				AcroFields af = recuperaAcroFields(pr);
				// The flag is recomputed from the file itself, so a document that already carries
				// signatures skips the copy and rotation steps even if the caller passed true.
				seDocumentoPdfNaoAssinado = af.getSignatureNames().isEmpty();
				if (pr.isRebuilt() && seDocumentoPdfNaoAssinado) {//válido somente para documento não assinado
					tmp = File.createTempFile("tmp_", ".pdf");
					fos = new FileOutputStream(tmp);
					d = new Document();
					copy = new PdfCopy(d, fos);
					d.open();
					for (int i = 1; i <= pr.getNumberOfPages(); i++) {
						copy.addPage(copy.getImportedPage(pr, i));
					}
					filePath = tmp.getAbsolutePath();
					pr.close();
					// Setting pr to null makes the block after the try reopen the reader from the
					// copied file.
					pr = null;
				}
		       // A reader without full permissions means an owner password restricts the file.
		       // Such files are rejected like password-protected ones.
		       if (pr != null && !pr.isOpenedWithFullPermissions()) {
		    	   pr.close();
		    	   throw new SistemaException("Arquivo protegido por senha");
		       }
			} catch (BadPasswordException bpe) {
				tmp = null;
				if (pr != null) {
					pr.close();
				}
				throw new SistemaException("Arquivo protegido por senha");
			} catch (DocumentException | IOException e) {
				tmp = null;
				if (pr != null) {
					pr.close();
					pr = null;
				}
				Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
			} finally {
				if (copy != null) {
					copy.close();
				}
				if (d != null) {
					d.close();
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
					}
				}
			}
		}

		if (tmp != null) {
			file = tmp;
		}
		// Reached with a null reader when the flag was false, after a page copy, or after a caught
		// read error.
		if (pr == null) {
			rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(filePath));
			pr = new PdfReader(rafoa, null);
		}
		
		// Rotation handling runs only for unsigned documents. A null result keeps the current
		// file.
		if (seDocumentoPdfNaoAssinado) {
			File novo = null;
			try {
				novo = br.gov.am.sefaz.util.assinatura.util.Utils.transformPdfDiffRotations(pr);
			} catch (Throwable t) {
				// Any Throwable, Errors included, is reported as a SistemaException carrying only
				// its message.
				throw new SistemaException(t.getMessage());
			}
			if (novo != null) {
				pr.close();
				filePath = novo.getAbsolutePath();
				rafoa.close();
				rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory()
					.createBestSource(filePath));
				pr = new PdfReader(rafoa, null);
				file = novo;
			}
		}
		
		// The returned reader is open and the caller owns closing it.
		return new FileDTO(pr, file);
	}

	public static FileDTO verificaRebuildRedmine(PdfReader pr, File file) throws IOException {

		FileDTO retorno = null;
		try {
			// Reading the bookmarks is the probe. If it succeeds, null is returned and the caller
			// keeps its own reader.
			SimpleBookmark.getBookmark(pr);
		} catch (Exception e) {
			// A null result means no title needed rewriting, and this method then also returns
			// null.
			File file2 = rebuildRedmine(file);
			if (file2 != null) {
				String filePath = file2.getAbsolutePath();
				RandomAccessFileOrArray rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(filePath));
				PdfReader pr2 = new PdfReader(rafoa, null);
				// A failure reading the rebuilt bookmarks is not caught here. The new reader stays
				// open and goes to the caller.
				SimpleBookmark.getBookmark(pr2);
				retorno = new FileDTO(pr2, file2);
			}
		}
		return retorno;
	}

	/**
	 * Reescreve os títulos de marcadores que não estão em UTF-16 hexadecimal.
	 *
	 * @param file arquivo original
	 * @return arquivo corrigido ou {@code null} se não houve correção
	 */
	public static File rebuildRedmine(File file) {
		PdfReader reader = null;
		File file3 = null;
		try {
			boolean hasError = false;
			byte[] bts = Files.readAllBytes(file.toPath());
			// ISO-8859-1 maps every byte to one char and back, so all bytes outside the rewritten
			// titles are written out unchanged.
			String text = new String(bts, StandardCharsets.ISO_8859_1);
			String text2 = text;
			// Only the title's literal string, up to its closing parenthesis, is taken, so the
			// entries after it on the line stay as they are.
			Pattern pattern = Pattern.compile("<<\\/Title\\s\\(((?:\\\\.|[^\\\\)\\n])*)\\)");
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				String trecho = matcher.group(1);
				trecho = new String(trecho.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				// A title already given as <FEFF hex is taken as UTF-16 with a byte order mark and
				// left alone.
				if (!trecho.startsWith("<FEFF")) {
					String trecho2 = "<FEFF" + ascToHex(trecho) + ">";
					// String.replace swaps every occurrence of the matched title, so a title
					// repeated in the file is rewritten on its first match.
					text2 = text2.replace(matcher.group(0), "<</Title " + trecho2);
					hasError = true;
				}
			}
			if (hasError) {
				file3 = File.createTempFile("tmp_", ".pdf");
				Files.write(file3.toPath(), text2.getBytes(StandardCharsets.ISO_8859_1));
		
				RandomAccessFileOrArray rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(file3.getAbsolutePath()));
				reader = new PdfReader(rafoa, null);
				// Reading the bookmarks again checks the rewritten file. A failure here other than
				// IOException is not caught and leaves this method.
				SimpleBookmark.getBookmark(reader);
				return file3;
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return null;
	}

	private static String ascToHex(String texto) {
		StringBuilder retorno = new StringBuilder();
		for (byte b : texto.getBytes(StandardCharsets.ISO_8859_1)) {
			// Each Latin-1 byte becomes one UTF-16 code unit with a zero high byte, e.g. "é"
			// (0xE9) gives "00E9" and "A" gives "0041". Characters outside Latin-1 are encoded as
			// '?' by getBytes.
			retorno.append("00" + String.format("%X", b));
		}
		return retorno.toString();
	}
	
	/**
	 * Retorna AcroFields. Este método dá início a verificação existência de assinaturas.
	 *
	 * @param pr leitor do documento
	 * @return campos do formulário do documento
	 */
	private static AcroFields recuperaAcroFields(PdfReader pr) {
		AcroFields af = null;
		try {
			af = pr.getAcroFields();
		} catch (NullPointerException npe) {
			// A NullPointerException from a malformed form is met by dropping all form fields and
			// reading again. Afterwards the document reports no signatures, so callers treat it as
			// unsigned. A second failure propagates.
			pr.removeFields();
			af = pr.getAcroFields();
		}
		return af;
	}
	
	public static String utf8Encode(String name) {
		String retorno = null;
		if (name != null) {
			// Reinterprets text whose chars hold UTF-8 bytes read as Latin-1, e.g. "Ã©" becomes
			// "é". Null stays null.
			retorno = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		return retorno;
	}

	public static String listaIn(List<String> lista, String delimiter) {
		// An empty list gives an empty string, and the delimiter goes only between items.
		StringBuilder retorno = new StringBuilder("");
		String delr = "";
		for (String item : lista) {
			retorno.append(delr + item);
			delr = delimiter;
		}
		return retorno.toString();
	}

	/**
	 * Fecha o stream ignorando erros, que apenas são registrados em log.
	 *
	 * @param fos stream a ser fechado
	 */
	public static void closeQuietly(FileOutputStream fos) {
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {
				Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * Monta o texto HTML do protocolo de anexação, codificado em base64.
	 *
	 * @param documento documento assinado
	 * @param nomeAssinatura nome do assinante
	 * @param pu dados do upload
	 * @return texto em base64
	 */
	public static String getTextoDocumentoEspelho(Documento documento, String nomeAssinatura, PdfUpload pu) {

		// Only the part before the first ':' is shown as the signer name. Without ':' the whole
		// value is used.
		String nome = nomeAssinatura.split(":")[0].trim();
		String data = dateToString(documento.getDataAssinatura(), "dd/MM/yyyy HH:mm");
		String hash = pu.getHashDocOriginal();
		String texto = ""
				+ "<p style=\"font-size:18px;font-weight:bold;text-align:center;\">PROTOCOLO DE ANEXAÇÃO DE ARQUIVO</p><br/><br/><br/>"
				+ "Um documento foi adicionado ao processo.<br><br>" + "Em: " + data + "<br>" + "Tipo: "
				+ documento.getTipo() + "<br>" + "Formato: " + pu.getFormato().getSigla() + "<br>" + "Assinado por: "
				+ nome + "<br>" + "Arquivo: " + pu.getDocumento().getNomeArquivo() + "<br>" + "Código verificador: "
				+ pu.getDocumento().getCodigoVerificador() + "<br><br>" + "Hash do documento original (SHA256): "
				+ hash;
		return Base64.encodeBytes(texto.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Calcula o hash SHA-256 dos dados em hexadecimal.
	 *
	 * @param txAssinado dados a serem resumidos
	 * @return hash em hexadecimal, ou vazio em caso de erro
	 */
	public static String getHexadecimal(byte[] txAssinado) {

		StringBuilder hexString = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(txAssinado);
			byte[] hash = md.digest();
			hexString = new StringBuilder();

			for (byte b : hash) {
				// Masking with 0xff keeps bytes unsigned and %02x keeps leading zeros, so the
				// SHA-256 result is always 64 lowercase hex characters.
				hexString.append(String.format("%02x", 0xff & b));
			}
		} catch (Exception e) {
			// Any failure yields an empty string rather than an exception.
			return "";
		}
		return hexString.toString();
	}

	/**
	 * Grava no upload o hash do documento original.
	 *
	 * @param bytesOriginal conteúdo do documento original
	 * @param pu dados do upload
	 */
	public static void geraHashHexadecimal(byte[] bytesOriginal, PdfUpload pu) {

		// With null content the upload is left unchanged.
		if (bytesOriginal != null) {
			pu.setHashDocOriginal(Utils.getHexadecimal(bytesOriginal));
		}
	}

	/**
	 * Abre o PDF e remove suas anotações.
	 *
	 * @param f arquivo PDF
	 * @return leitor do documento sem anotações
	 * @throws IOException erro de leitura do arquivo
	 */
	public static PdfReader getPdfReaderSemAssinatura(File f) throws IOException {

		PdfReader pr = null;
		try {
			RandomAccessFileOrArray rafoa = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(f.getAbsolutePath()));
			pr = new PdfReader(rafoa, null);
			pr.removeAnnotations();
		} catch (Exception e) {
			if (pr != null) {
				pr.close();
			}
			// If the random-access open or the annotation removal fails, the file is reopened by
			// path. A failure there propagates as IOException.
			pr = new PdfReader(f.getAbsolutePath());
			pr.removeAnnotations();
		}
		return pr;
	}
}
