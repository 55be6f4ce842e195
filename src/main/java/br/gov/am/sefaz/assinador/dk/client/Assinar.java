/*
 * Keeps a session's documents to sign in a map keyed by a running id and moves each one through
 * StatusEnvio stages: added as CARREGADO (or EM_CARREGAMENTO until carregarDocumento downloads
 * it), PAGINADO once the server supplies page and verification data, ASSINADO after signing, then
 * ENVIADO_CONTEUDO once uploaded. incluirDocumentosApplet sets the envelope list that file-backed
 * additions fan out over, so it must run before files are added. buscarConfigDinamica and
 * initCertificados fill the shared ConfigBean with document types and certificates. finalizaAcoes
 * builds the envelope result only when every document is sent, and assinarEnviar can then create a
 * process.
 */
package br.gov.am.sefaz.assinador.dk.client;

import br.gov.am.sefaz.assinador.dk.config.ConfigBean;
import br.gov.am.sefaz.assinador.dk.dto.FileDTO;
import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.enums.ConsultaTipoDocumento;
import br.gov.am.sefaz.assinador.dk.enums.StatusEnvio;
import br.gov.am.sefaz.assinador.dk.exception.ArquivoNaoIncluidoException;
import br.gov.am.sefaz.assinador.dk.exception.DocumentoNaoEnviadoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumCertificadoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumDocumentoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumTipoDocumentoDisponivelException;
import br.gov.am.sefaz.assinador.dk.exception.ParametrosInsuficientesException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.log.Log;
import br.gov.am.sefaz.assinador.dk.model.Assinatura;
import br.gov.am.sefaz.assinador.dk.model.Documento;
import br.gov.am.sefaz.assinador.dk.model.GrupoTipo;
import br.gov.am.sefaz.assinador.dk.model.PdfUpload;
import br.gov.am.sefaz.assinador.dk.model.RetornoDocumento;
import br.gov.am.sefaz.assinador.dk.model.RetornoEnvelope;
import br.gov.am.sefaz.assinador.dk.model.RetornoProcesso;
import br.gov.am.sefaz.assinador.dk.model.TbSigilo;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.service.CertificadoService;
import br.gov.am.sefaz.assinador.dk.service.DocumentoService;
import br.gov.am.sefaz.assinador.dk.service.ProcuracaoService;
import br.gov.am.sefaz.assinador.dk.service.TipoDocumentoService;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.assinador.AssinadorArquivo;
import br.gov.am.sefaz.util.assinatura.assinador.AssinadorPdfCrc;
import br.gov.am.sefaz.util.assinatura.assinador.AssinadorTxt;
import br.gov.am.sefaz.util.assinatura.assinador.AssinadorXml;
import br.gov.am.sefaz.util.assinatura.enums.Formato;
import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;
import br.gov.am.sefaz.util.assinatura.util.CriadorCRC32;

import com.google.gson.Gson;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.codec.Base64;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session state lives in the fields below and in the ConfigBean, which also holds the selected
 * certificate, the document types and every request parameter, so one instance serves one signing
 * session from loading to the final envelope result.
 */
public class Assinar {

    protected ConfigBean cfg;
    protected boolean documentosCarregados = true;
    /**
     * Set to true only after a marker lookup succeeds; carregarDocumento then copies each
     * downloaded document into every envelope returned by that lookup instead of keeping a single
     * entry.
     */
    protected boolean assinaturaComMarcador = false;

    public final static String PARAM_USUARIO = "usuario";
    public final static String PARAM_SISTEMA = "sistema";
    public final static String PARAM_ENVELOPE = "envelope";
    public final static String PARAM_AMBIENTE = "ambiente";
    public final static String PARAM_TEXTO = "texto";
    public final static String PARAM_DOCUMENTOS = "documentos";
    public final static String PARAM_GRUPO = "grupo";
    public final static String PARAM_GRUPOTIPO = "grupotipo";
    public final static String PARAM_CLASSIFICACAO = "classificacao";
    public final static String PARAM_INTERESSADO = "interessado";
    public final static String PARAM_IDS_TIPO_DOCUMENTO = "ids_tipo_documento";
    public final static String PARAM_IDS_TIPO_DOCUMENTO_OBRIGATORIO = "ids_tipo_documento_obrigatorio";
    public final static String PARAM_PAGINAR_DOCUMENTO = "paginar_documento";
    public final static String PARAM_MARCADOR = "marcador";
    public final static String PARAM_PROCESSOS_MARCADOR = "processos_marcador";

	/**
	 * Keys come from seqIdDoc and are the ids the caller passes back to executarAssinatura,
	 * carregarDocumento and removeById. Being a HashMap, iteration order is not insertion order,
	 * so getDocumentosJson and getRetorno list documents in no fixed order.
	 */
	private Map<Long, PdfUpload> listaDocumento = new HashMap<>();
    /**
     * Handed out with post-increment, so ids start at 1 and each new upload or fan-out copy gets
     * the next value; close resets it to 1.
     */
    private Long seqIdDoc = 1L;
    /**
     * Null until incluirDocumentosApplet runs; afterwards it holds either the envelopes from the
     * marker lookup or a one-element array with the configured envelope, which may itself be null.
     */
    private String[] envelopes = null;
    /**
     * Created once every document is sent; while it exists and is marked included, no further
     * process creation is attempted, and finalizaAcoes uses its number as the envelope of each
     * returned document.
     */
    private RetornoProcesso processo = null;
    /**
     * Downloaded on the first openRecibo call and reused afterwards, so the receipt is fetched at
     * most once per instance.
     */
    private File recibo = null;

    public Assinar(ConfigBean cfg) {
        this.cfg = cfg;
    }

    public String executarAssinatura(UrlReq params) throws SistemaException {

        // Checked first so an empty or closed session is rejected before the mandatory-type check
        // reads the list.
        if (this.listaDocumento == null || this.listaDocumento.isEmpty()) {
            throw new SistemaException("Adicione algum documento para assinar");
        }

        // The mandatory-type check covers the whole list, not just the selected document, so
        // signing any single document fails until an upload of every mandatory type has been
        // added.
        String verificacao = this.verificaTiposObrigatoriosFaltando();
        if (verificacao != null) {
            throw new SistemaException(verificacao);
        }

    	// The id is the key produced by seqIdDoc when the document was added; an unknown id yields
    	// null and the error below.
    	Long idDoc = params.getParamLong("id");
		PdfUpload pu = getDocumentById(idDoc);
        if (pu == null) {
            throw new SistemaException("Nenhum documento selecionado");
        }

		// The certificate is matched by serial number against the ones loaded by initCertificados;
		// with no match the previously selected certificate stays in use, and with several matches
		// the last one wins.
		String cert = params.getParams().get("cert");
		if (cert != null && cfg.getCertificados() != null && !cfg.getCertificados().isEmpty()) {
			for (Certificado c : cfg.getCertificados()) {
				if (cert.equals(c.getSerialNumber())) {
					this.cfg.setCertificadoSelecionado(c);
				}
			}
		}

        // Forcing PAGINADO skips the server lookup for initial page and verification code, so in
        // the power-of-attorney flow signing starts directly.
        if (this.cfg.isParamProcuracao()) {
            pu.setStatus(StatusEnvio.PAGINADO);
        }

        // assinarEnviar catches its own failures and stores the message on pu, so this method
        // still returns sucesso true; the outcome of the step is recorded on the document rather
        // than thrown.
        this.assinarEnviar(pu);

        // finalizaAcoes returns null unless every document in the list has reached
        // ENVIADO_CONTEUDO, so this value only carries the envelope result after the last document
        // is sent.
        final String retornoEnvelope = Utils.base64Encode(this.finalizaAcoes());

        String strProcesso;
        // Without a process the field is the bare JSON literal null; otherwise the process JSON is
        // Base64-encoded and wrapped in quotes so the field is a JSON string.
        if (processo == null) {
        	strProcesso = "null";
        } else {
        	String strProcessoJson = Utils.base64Encode(new Gson().toJson(processo, RetornoProcesso.class));
        	strProcesso = new StringBuilder("\"").append(strProcessoJson).append("\"").toString();
        }

    	// The reply is assembled by hand: doc is embedded as raw JSON, while retornoEnvelope is
    	// quoted, giving for example
    	// {"sucesso":true,"doc":{...},"retornoEnvelope":"...","retornoProcesso":null}.
    	return new StringBuilder().
			append("{\"sucesso\":true,\"doc\":").
			append(pu.getDocumentoJson()).
			append(",\"retornoEnvelope\":\"").append(retornoEnvelope).append("\"").
			append(",\"retornoProcesso\":").append(strProcesso).
			append("}").toString();
    }

    /**
     * Each stage below runs only if pu is in the status that stage expects and sets the next
     * status only when it succeeds, so a document that failed during upload resumes at the upload
     * on the next call instead of being signed again. Any Exception raised inside the try is
     * reported to the server, logged and stored in pu's message instead of being thrown.
     */
    public void assinarEnviar(PdfUpload pu) {
        File conteudoAssinado = null;

        // Runs before the try, so cfg must already hold a selected certificate; if it does not,
        // the failure reaches the caller instead of being stored on pu. The upper-cased name is
        // used both in the visible signature stamp and as the responsible person's name.
        String alias = this.cfg.getCertificadoSelecionado().getNome().toUpperCase();
        Assinatura assinatura = new Assinatura();
        // The signer field is the application version and environment joined by a semicolon, for
        // example "version;ambiente".
        assinatura.setAssinador(new StringBuilder().append(this.cfg.getVersion()).append(";").append(this.cfg.getParamAmbiente()).toString());
        assinatura.setNmResponsavel(alias);
        assinatura.setNrResponsavel(this.cfg.getParamNrCpfCnpj());

        // Clears the message of an earlier failed attempt so a retry starts without a stale error.
        pu.setMsgErro(null);

        try {
            Documento documento = pu.getDocumento();

            // A freshly loaded document first asks the server for its initial page, verification
            // code and signing date; any failure there is logged and replaced with one generic
            // message, leaving the status at CARREGADO.
            if (pu.getStatus() == StatusEnvio.CARREGADO) {
                try {
                    documento = getInfoDocumentoAssinado(documento, pu);
                    pu.setDocumento(documento);
                    pu.setStatus(StatusEnvio.PAGINADO);
                } catch (Exception e) {
                    Log.erro(e);
                    throw new SistemaException("Erro ao buscar página inicial");
                }
            } else {
                documento = pu.getDocumento();
            }
            if (pu.getStatus() == StatusEnvio.PAGINADO) {
                try {
                    // Non-PDF formats are stamped with the local clock, while the PDF branch
                    // replaces this with the date the server supplied.
                    Date data = Calendar.getInstance().getTime();
                    byte[] txAssinado;
                    byte[] bytesOriginal = null;

                    if (pu.getFormato() == Formato.PDF) {

                        // Using the server date keeps the stamped text, the CRC and the stored
                        // signing date equal to each other.
                        data = documento.getDataAssinatura();

                        final String txtAssinatura = AssinadorPdfCrc.getTarjaAssinatura(data, alias, documento.getCodigoVerificador(), true);

                        // An existing CRC is kept; only a missing or empty one is computed from
                        // the verification code and signing date.
                        if (documento.getCdCrc() == null || documento.getCdCrc().isEmpty()) {
                            documento.setCdCrc(CriadorCRC32.calcular(documento.getCodigoVerificador(), documento.getDataAssinatura()));
                        }

						AssinadorPdfCrc assinador = new AssinadorPdfCrc(this.cfg.getCertificadoSelecionado());

						// The multi-page layout is used for a first signature, for a document with
						// no inclusion date, or for one included strictly after the cutoff date;
						// an already signed document included on or before the cutoff keeps the
						// older layout.
						final boolean assinaturaMultipasPaginas = (pu.isPrimeiraAssinatura() || documento.getDataInclusao() == null
								|| Utils.DT_CORTE_LAYER_MULTIPLAS_PAGINAS.before(documento.getDataInclusao()));

						// pu.getConteudo is the PdfReader prepared when the document was added or
						// loaded, and the paging setting and initial page decide where page
						// numbers are stamped.
						conteudoAssinado = assinador.assinarEmArquivo(pu.getConteudo(), txtAssinatura, this.cfg.getParamPaginarDocumento(),
								documento.getNumPaginaInicial(), "SHA-256", pu.isPrimeiraAssinatura(), assinaturaMultipasPaginas, documento.toDocumentoDTO());

                    } else if (pu.getFormato() == Formato.XML) {

                        AssinadorXml assinadorXml = new AssinadorXml(this.cfg.getCertificadoSelecionado());
                        // ISO-8859-1 maps each of the 256 byte values to one character and back,
                        // so these bytes are exactly those decoded into txDocumento by
                        // incluirDocumentosApplet.
                        bytesOriginal = pu.getTxDocumento().getBytes(StandardCharsets.ISO_8859_1);
                        txAssinado = assinadorXml.assinar(bytesOriginal);
                        pu.setTxAssinado(txAssinado);
                        // For XML the signed document itself is written to a temporary file and
                        // that file is what gets uploaded.
                        conteudoAssinado = Utils.writeFile(txAssinado);

                    } else if (pu.getFormato() == Formato.TXT) {
                        // The hash and the signature are taken over the bytes of the original file,
                        // which is what gets uploaded, whatever the platform's default charset.
                        bytesOriginal = br.gov.am.sefaz.util.assinatura.util.Utils.read(pu.getOriginalFile());
                        AssinadorTxt assinadorTxt = new AssinadorTxt(cfg.getCertificadoSelecionado(), bytesOriginal);
                        txAssinado = assinadorTxt.assinar(bytesOriginal);
                        pu.setTxAssinado(txAssinado);
                        // The original file is uploaded unchanged and the signature bytes travel
                        // separately in txAssinado.
                        conteudoAssinado = pu.getOriginalFile();
                    } else {
                        // Any other format follows the TXT pattern: the original file is uploaded
                        // and the signature over its bytes is kept in txAssinado.
                        AssinadorArquivo assinador = new AssinadorArquivo(this.cfg.getCertificadoSelecionado());
                        conteudoAssinado = pu.getOriginalFile();
                        bytesOriginal = br.gov.am.sefaz.util.assinatura.util.Utils.read(conteudoAssinado);
                        txAssinado = assinador.assinar(bytesOriginal);
                        pu.setTxAssinado(txAssinado);
                    }

                    // Names over 250 characters are cut, so a 300-character name keeps its first
                    // 250; this only matters when the document has no file name yet.
                    String fileName = pu.getFileName();
                    if (fileName != null && fileName.length() > 250) {
                        fileName = fileName.substring(0, 250);
                    }
                    documento.setFormato(pu.getFormato());
                    documento.setAssinado("S");
                    // Type id and description are copied from the upload's type, which
                    // adicionarDocumento always sets, either explicitly or from the configured
                    // list.
                    documento.setIdTipo(pu.getTipo().getId());
                    documento.setTipo(pu.getTipo().getDescricao());
                    documento.setIdUsuario(this.cfg.getParamNrCpfCnpj());
                    if (documento.getNomeArquivo() == null) {
                        documento.setNomeArquivo(fileName);
                    }
                    documento.setNomeAssinatura(alias);
                    documento.setQtdPaginas(pu.getQtdPaginas());
                    documento.setDataAssinatura(data);
                    // A document without a secrecy level gets one built from 1 and "Público"; an
                    // existing one is left as it is.
                    if (documento.getTbSigilo() == null) {
                        documento.setTbSigilo(new TbSigilo(1, "Público"));
                    }

                    pu.setDocumento(documento);
                    pu.setConteudoAssinado(conteudoAssinado);

                    // For PDF, bytesOriginal stays null here, since that branch signs through the
                    // PdfReader and never reads the file bytes.
                    Utils.geraHashHexadecimal(bytesOriginal, pu);

                    // ASSINADO is set only after all metadata is filled, so a failure above leaves
                    // PAGINADO and the next call signs again.
                    pu.setStatus(StatusEnvio.ASSINADO);
                } catch (AssinadorException e) {
                    Log.erro(e);
                    throw e;
                } catch (Exception e) {
                    Log.erro(e);
                    throw new SistemaException("Erro ao assinar documento");
                }
            }

            // Normal upload path: a reply that is not marked as included throws with the server's
            // message and keeps ASSINADO, so the next call uploads again without signing again.
            // After success the PdfReader is closed, and a mirror document routes the status
            // through ENVIANDO_DOCUMENTO_ESPELHO first.
            if (pu.getStatus() == StatusEnvio.ASSINADO && !this.cfg.isParamProcuracao()) {
                try {
                    assinatura.setDtAssinatura(documento.getDataAssinatura());
                    RetornoDocumento retorno = DocumentoService.insertUploadDocumento(this.cfg, documento, assinatura, pu.getConteudoAssinado(), pu.getTxAssinado(),
                    		this.cfg.getCertificadoConexaoServidor());
                    if (!retorno.isIncluido()) {
                        throw new SistemaException(retorno.getMensagem());
                    }
                    pu.getDocumento().setAssinado("S");
                    pu.setResultadoDocumento(retorno);
                    if (pu.getDocumentoEspelho() != null) {
                        pu.setStatus(StatusEnvio.ENVIANDO_DOCUMENTO_ESPELHO);
                    } else {
                        pu.setStatus(StatusEnvio.ENVIADO_CONTEUDO);
                    }

                    if (pu.getConteudo() != null) {
                        pu.getConteudo().close();
                    }
                } catch (SistemaException e) {
                    throw e;
                }
            }
            // In the power-of-attorney flow only the signature bytes are posted; any reply other
            // than the exact string "ok" becomes the error message, and no RetornoDocumento is
            // stored on pu.
            if (pu.getStatus() == StatusEnvio.ASSINADO && this.cfg.isParamProcuracao()) {
                try {
                	String retorno = ProcuracaoService.send(this.cfg.getUrl("procuracao"), pu.getTxAssinado(),
                			this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
                    if (!"ok".equals(retorno)) {
                        throw new SistemaException(retorno);
                    }
                    pu.setStatus(StatusEnvio.ENVIADO_CONTEUDO);
                } catch (SistemaException e) {
                    throw e;
                }
            }
            // The mirror is sent right after the main upload in the same call; if it fails the
            // status stays at ENVIANDO_DOCUMENTO_ESPELHO, so a retry resends only the mirror.
            if (pu.getStatus() == StatusEnvio.ENVIANDO_DOCUMENTO_ESPELHO) {
                try {
                    enviarSePossuirDocumentoEspelho(pu, documento.getDataAssinatura());
                    pu.setStatus(StatusEnvio.ENVIADO_CONTEUDO);
                } catch (SistemaException e) {
                    throw e;
                }
            }

            // Process creation is attempted after the upload of whichever document completes the
            // list, and again on later calls while the process is not included. Its failures are
            // only logged, so the document keeps ENVIADO_CONTEUDO with no message, and a reply
            // that is not included with an empty message is ignored silently.
            if (this.cfg.isParamCriarProcessoDte()) {
                try {
                    if (this.seTodosDocumentosEnviados() && (this.processo == null || !this.processo.getIncluido())) {
                        this.processo = DocumentoService.criarProcessoDte(this.cfg.getUrl("criar-processo-dte"), documento.getEnvelope(),
                        		this.cfg.getParamEnvelopeCriarProcesso(), this.cfg.getParamNrInteressado(), this.cfg.getParamIdClassificacao(),
                        		this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
                        if (!this.processo.getIncluido() && this.processo.getMsgErro().length() > 0) {
                            throw new SistemaException(this.processo.getMsgErro());
                        }
                        if (this.processo.getIncluido()) {
                            this.processo.setMsgSuccess(new StringBuilder("O seu processo foi formalizado com o identificador ").append(this.processo.getNrProcesso()).append(".").toString());
                        }
                    }
                } catch (SistemaException e) {
                    Logger.getLogger(Assinar.class.getName()).log(Level.SEVERE, null, e);
                }
            }

            // Same rule for the virtual protocol process, except that a reply that is not included
            // always fails, falling back to a generic message when the server gives none. If both
            // process flags are set, this block is skipped once the previous one has produced an
            // included process.
            if (this.cfg.isParamCriarProcessoProtocoloVirtual()) {
                try {
                    if (this.seTodosDocumentosEnviados() && (this.processo == null || !this.processo.getIncluido())) {
                        this.processo = DocumentoService.criarProcessoProtocoloVirtual(this.cfg.getUrl("criar-processo-protocolo-virtual"), documento.getEnvelope(),
                        		this.cfg.getParamEnvelopeCriarProcesso(), this.cfg.getParamNrInteressado(), this.cfg.getParamIdClassificacao(),
                        		this.cfg.getCertificadoConexaoServidor(),  this.cfg.getParamIdUsuarioCadastro(), this.cfg.getParamIdSessao(),
                        		this.cfg.getParamIdAcesso(),  this.cfg.getParamIdUsuarioProcesso(), this.cfg.getTimeout());
                        if (!this.processo.getIncluido()) {

                            if (this.processo.getMsgErro() != null && !this.processo.getMsgErro().isEmpty()) {
                                throw new SistemaException(this.processo.getMsgErro());
                            } else {
                                throw new SistemaException("Ocorreu um erro!");
                            }
                        }
                        this.processo.setMsgSuccess(new StringBuilder("O seu processo foi formalizado com o identificador ").append(this.processo.getNrProcesso()).append(".").toString());
                    }
                } catch (SistemaException e) {
                    Logger.getLogger(Assinar.class.getName()).log(Level.SEVERE, null, e);
                }
            }

        } catch (Exception ex) {
            // A null exception message falls back to the generic text; the server report is sent
            // before the message is stored on the document.
            final String msgErro = Utils.nvl(ex.getMessage(), "Erro ao assinar documento");
            this.informaErroServidor(ex, msgErro);
            pu.setMsgErro(msgErro);
            Log.erro(ex);
        }
    }

    /**
     * Signs and sends every document in turn; since each failure is stored on its own document,
     * one failure does not stop the others, and the envelope result from finalizaAcoes is
     * discarded here.
     */
    public void assinarEnviar() {
        Iterator<Map.Entry<Long, PdfUpload>> it = this.listaDocumento.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, PdfUpload> pair = it.next();
            PdfUpload pu = pair.getValue();

            this.assinarEnviar(pu);
        }

        this.finalizaAcoes();
    }

    /**
     * Returns the envelope JSON only when the list is non-empty and every document is
     * ENVIADO_CONTEUDO; otherwise null. With three documents of which two are sent, the two are
     * added to re, but re is discarded and null is returned.
     */
    public String finalizaAcoes() {
        boolean finalizado = false;

        // The process number replaces the configured envelope only when process creation is
        // enabled and a process object exists.
        String envelope = this.cfg.isParamCriarProcesso() && this.processo != null ? this.processo.getNrProcesso() : this.cfg.getParamEnvelope();
        RetornoEnvelope re = new RetornoEnvelope(envelope);
        Gson gson = new Gson();
        String retorno = null;

        int qtdeTotal = listaDocumento.size();
        if (qtdeTotal > 0) {
            finalizado = true;
            for (PdfUpload pu : listaDocumento.values()) {
                if (pu.getStatus() != StatusEnvio.ENVIADO_CONTEUDO) {
                    finalizado = false;
                } else {
                    RetornoDocumento rd = pu.getResultadoDocumento();
                    // This rewrites the envelope inside each stored RetornoDocumento whenever a
                    // process exists, independent of the process-creation flag checked above.
                    if (this.processo != null) {
                        rd.setEnvelope(this.processo.getNrProcesso());
                    }
                    re.addDocumento(rd);
                }
            }
        }

        if (finalizado) {
            re.setSucesso(true);
            retorno = gson.toJson(re, RetornoEnvelope.class);
        }

        return retorno;
    }

    /**
     * Same completion rule as finalizaAcoes without building anything: an empty list gives false,
     * and one document outside ENVIADO_CONTEUDO gives false.
     */
    public boolean seTodosDocumentosEnviados() {
        boolean finalizado = false;

        int qtdeTotal = listaDocumento.size();
        if (qtdeTotal > 0) {
            finalizado = true;
            for (PdfUpload pu : listaDocumento.values()) {
                if (pu.getStatus() != StatusEnvio.ENVIADO_CONTEUDO) {
                    finalizado = false;
                }
            }

            return finalizado;
        }
        return finalizado;
    }

    /**
     * In the power-of-attorney flow every local certificate is stored and the first one's name is
     * returned, but none is selected; executarAssinatura selects one later by serial number.
     * Otherwise the certificate is looked up by the user's CPF/CNPJ and selected. Every exception,
     * including lookup errors, is logged and replaced by NenhumCertificadoException carrying the
     * same message.
     */
    public String initCertificados() throws NenhumCertificadoException, SistemaException {
        final String msg = new StringBuilder("Nenhum certificado encontrado para o usuário ").append(this.cfg.getParamNrCpfCnpj()).toString();
        Certificado c = null;

        try {
            if (this.cfg.isParamProcuracao()) {
                List<Certificado> certs = CertificadoService.buscaCertificados();
                if (certs == null || certs.isEmpty()) {
                    throw new NenhumCertificadoException(msg);
                }

                this.cfg.setCertificados(certs);
                c = certs.get(0);
            } else {
            	c = CertificadoService.buscaCertificado(this.cfg.getParamNrCpfCnpj(), this.cfg.getUrl("ping"), this.cfg.getTimeout());
                if (c == null) {
                    throw new NenhumCertificadoException(msg);
                }
                this.cfg.setCertificadoSelecionado(c);
            }
            return c.getNome().toUpperCase();
        } catch (Exception ex) {
            Log.erro(ex);
            throw new NenhumCertificadoException(msg);
        }
    }
    

    /**
     * Starts from a new empty list so repeated calls do not accumulate types. The group,
     * classification and id queries go through salvaTiposObrigatorios, which filters inactive
     * entries and fails when nothing remains, while the system and general queries replace the
     * list as returned, with no such check. The power-of-attorney flow uses one fixed XML type and
     * forces POR_IDS and the XML format.
     */
    public void buscarConfigDinamica() throws SistemaException, NenhumTipoDocumentoDisponivelException {

    	List<TbTipo> vazio = new ArrayList<TbTipo>();
    	this.cfg.setTiposDocumento(vazio);
        if (!this.cfg.isParamProcuracao()) {
            switch (this.cfg.getConsultaTipoDocumento()) {
                case POR_GRUPO:
                    List<GrupoTipo> grupoTipo = TipoDocumentoService.findByGrupo(this.cfg.getUrl("busca-tipodocumento-por-grupo"), 
                    		this.cfg.getConsultaFiltroTipo(), this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
                    salvaTiposObrigatorios(grupoTipo);
                    break;
                case POR_CLASSIFICACAO:
                	grupoTipo = TipoDocumentoService.findByClassificacao(this.cfg.getUrl("busca-tipodocumento-por-classificacao"), 
                			this.cfg.getConsultaFiltroTipo(), this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
                    salvaTiposObrigatorios(grupoTipo);
                    break;
                case POR_SISTEMA:
                	this.cfg.setTiposDocumento(TipoDocumentoService.findBySistema(this.cfg.getUrl("busca-tipodocumento-por-sistema"), 
                			this.cfg.getConsultaFiltroTipo(), this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout()));
                    break;
                case POR_IDS:
                	grupoTipo = TipoDocumentoService.findByIds(this.cfg.getUrl("busca-tipodocumento-por-ids"), this.cfg.getParamSistema(), 
                			this.cfg.getParamIdsTipoDocumento(), this.cfg.getParamIdsTipoDocumentoObrigatorio(), 
                			this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
                    salvaTiposObrigatorios(grupoTipo);
                    break;
                default:
                	this.cfg.setTiposDocumento(TipoDocumentoService.findAll(this.cfg.getUrl("busca-tipodocumento-geral"), 
                			this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout()));
                    break;
            }
        } else {
            // Adds to the empty list set above, so this flow always ends with exactly one type.
            this.cfg.getTiposDocumento().add(new TbTipo(291, "XML Assinado"));
            this.cfg.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_IDS);
            this.cfg.setParamFormato(Formato.XML);
        }
    }

    /**
     * Only entries whose active flag is 'S' are kept, each marked mandatory when its mandatory
     * flag is 'S'. For example, entries flagged active S, N, S with mandatory N, S, S yield two
     * types, the second of them mandatory. If none are kept, including when the server returns an
     * empty list, the exception is thrown with an empty message.
     */
    private void salvaTiposObrigatorios(List<GrupoTipo> grupoTipo) throws NenhumTipoDocumentoDisponivelException {
        for (GrupoTipo gt : grupoTipo) {
            if (gt.getCoAtivo() == 'S') {
                TbTipo t = gt.getTbTipo();
                t.setObrigatorio(gt.getCoObrigatorio() == 'S');
            	this.cfg.getTiposDocumento().add(t);
            }
        }
        if (this.cfg.getTiposDocumento().isEmpty()) {
            throw new NenhumTipoDocumentoDisponivelException("");
        }

    }

    /**
     * For each mandatory type it scans the uploads for a matching type id and adds one line per
     * type with no upload. With mandatory types A and B and only an A upload, the result is the
     * single line for B; when nothing is missing, null is returned instead of an empty string.
     */
    private String verificaTiposObrigatoriosFaltando() {
        StringBuilder result = new StringBuilder("");

        for (TbTipo t : this.cfg.getTiposDocumento()) {
            if (t.isObrigatorio()) {
                boolean achou = false;
                for (PdfUpload pu : this.listaDocumento.values()) {
                    if (t.getId().equals(pu.getTipo().getId())) {
                        achou = true;
                    }
                }
                if (!achou) {
                    result.append("Documento \"").append(t.getDescricao()).append("\" Obrigatório\n");
                }
            }
        }

        if (result.length() > 0) {
            return result.toString();
        }
        return null;
    }

    /**
     * Checks run in order and the first missing value is reported. The environment is always
     * required; outside the power-of-attorney flow a user, a system and at least one target
     * (envelope, verification code, marker, process creation or processes marker) are required; in
     * that flow the text content is required instead. Process creation additionally needs a
     * classification and an interested party.
     */
    protected void loadInitializationParams() throws ParametrosInsuficientesException {

        if (this.cfg.getParamAmbiente() == null) {
            throw new ParametrosInsuficientesException("Ambiente não informado.");
        }
        if (!this.cfg.isParamProcuracao()) {
            if (this.cfg.getParamNrCpfCnpj() == null) {
                throw new ParametrosInsuficientesException("Usuário não informado.");
            }
            if (this.cfg.getParamSistema() == null && !this.cfg.isParamProcuracao()) {
                throw new ParametrosInsuficientesException("Sistema não informado.");
            }
            if (this.cfg.getParamEnvelope() == null && 
            		this.cfg.getParamCodigoVerificador() == null &&
            		this.cfg.getParamMarcador() == null &&
            		!this.cfg.isParamCriarProcesso() &&
            		this.cfg.getParamProcessosMarcador() == null) {
                throw new ParametrosInsuficientesException("Envelope não informado.");
            }
        } else {
            if (this.cfg.getParamTextoDespacho() == null) {
                throw new ParametrosInsuficientesException("Conteúdo não informado.");
            }
        }

        if (this.cfg.isParamCriarProcesso()) {
            if (this.cfg.getParamIdClassificacao() == null) {
                throw new ParametrosInsuficientesException("Classificação não informada.");
            }
            if (this.cfg.getParamNrInteressado() == null) {
                throw new ParametrosInsuficientesException("Número interessado não informado.");
            }
        }

    }

    /**
     * Builds a JSON-like header with the request parameters, versions, message and timestamp,
     * followed by a newline and the stack trace, and posts it to the log endpoint. Failures while
     * reporting are only logged, so they never replace the error being reported.
     */
    protected void informaErroServidor(Exception ex, String msg) {
    	try {
            String str = new StringBuilder("ERRO NO ASSINADOR {\"Params\":")
					.append(this.getParamsJson()).append(",")
            		.append("\"Version\":{")
                    .append("\"Assinador\":\"").append(this.cfg.getVersion()).append("\",")
                    .append("\"Java\":\"").append(getJavaVersion()).append("\",")
                    .append("\"Navegador\":\"").append(this.cfg.getNavegadorVersion()).append("\",")
                    .append("\"SO\":\"").append(getSoVersion()).append("\"")
                    .append("},")
                    .append("\"Mensagem\":\"").append(msg).append("\",")
                    .append("\"Data\":\"").append(Utils.dateToString(Calendar.getInstance().getTime(), "dd/MM/yyyy HH:mm:ss")).append("\"}\n")
                    .toString();
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            str += errors.toString();
			DocumentoService.sendLogErro(this.cfg.getUrlHttp("send-log"), str);
        } catch (Exception e) {
            Log.erro(e);
        }
    }

    public String getParamsJson() {
		return this.cfg.getParamsJson();
	}
	
    /**
     * Runs in three steps: choose the envelopes, add generated documents from the text parameter,
     * then add the documents found by verification code. The envelope list must be set before the
     * other two, because adicionarDocumento creates one upload per envelope for each file it
     * receives.
     */
    public void incluirDocumentosApplet() throws ArquivoNaoIncluidoException {

		List<Documento> documentos = null;
		
		if (this.cfg.getParamMarcador() != null || this.cfg.getParamProcessosMarcador() != null) {
			try {
				String msg = DocumentoService.getMarcador(this.cfg.getUrl("busca-marcador"), this.cfg.getParamMarcador(), this.cfg.getParamProcessosMarcador(),
						this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
				if (msg == null || msg.isEmpty()) {
					throw new SistemaException("Sem conexão");
				}
				// resposta no formato "true" seguido dos envelopes separados por ";"
				if (msg.length() < 4 || !msg.startsWith("true")) {
					throw new SistemaException(msg);
				}
				// Everything after the leading "true" is split on semicolons, so "true123;456"
				// gives envelopes "123" and "456", while a bare "true" gives one empty envelope.
				envelopes = msg.substring(4).split(";");
				assinaturaComMarcador = true;
			} catch (Exception e) {
				Logger.getLogger(Assinar.class.getName()).log(Level.SEVERE, null, e);
				throw new ArquivoNaoIncluidoException(e);
			}
		} else {
			// Without a marker there is exactly one envelope, the configured one, even when it is
			// null.
			envelopes = new String[]{this.cfg.getParamEnvelope()};
		}
		
		if (this.cfg.getParamTextoDespacho() != null) {
            if (this.cfg.getParamFormato() == Formato.PDF) {
                // Process creation makes the text an initial request, otherwise a dispatch; both
                // types are built here instead of being looked up in the configured list.
                final String tipo = this.cfg.isParamCriarProcesso() ? "Solicitação Inicial" : "Despacho";
                TbTipo tbTipo = this.cfg.isParamCriarProcesso() ? new TbTipo(38, "Solicitação Inicial") : new TbTipo(12, "Despacho");
                try {

                    // Letterhead is requested only when the first envelope is non-blank, the
                    // system is "SIGED" and no process is being created.
                    String envelope = envelopes[0];
                    boolean timbrado = false;
                    if (envelope != null && !envelope.trim().isEmpty() && "SIGED".equals(this.cfg.getParamSistema()) && !this.cfg.isParamCriarProcesso()) {
                        timbrado = true;
                    }

                    File tmp = DocumentoService.getTransformDocumento(this.cfg, this.cfg.getParamTextoDespacho(), envelope, timbrado,
                    		this.cfg.getCertificadoConexaoServidor());
                    this.adicionarDocumento(tmp, tipo, tbTipo, null, null,
                            Formato.PDF, null, "despacho.pdf");

                } catch (Exception ex) {
                    Log.erro(ex);
                    throw new ArquivoNaoIncluidoException("Erro ao criar o documento PDF");
                }
            }
			// The text holds Base64 pieces separated by commas or semicolons, and each piece
			// becomes its own temporary file and document, so "QQ==;Qg==" adds two documents. The
			// text kept on each document is decoded with the platform's default charset.
			if (this.cfg.getParamFormato() == Formato.TXT) {
                final String tipo = "Texto Assinado";
                String[] arr = this.cfg.getParamTextoDespacho().split("[,;]");
                
                try {
                	for(String texto64 : arr) {
                		byte[] bytes = Base64.decode(texto64);
                    	File tmp = Utils.writeFile(bytes);
		                this.adicionarDocumento(tmp, tipo,
		                        null, null, new String(bytes), this.cfg.getParamFormato(), null, tmp.getName());
		            }
                } catch (Exception ex) {
                    Log.erro(ex);
                    throw new ArquivoNaoIncluidoException("Erro ao criar o documento TXT");
                }

            } else if (this.cfg.getParamFormato() == Formato.XML) {
                final String tipo = "XML Assinado";
                // Same splitting as TXT, but decoded as ISO-8859-1 so assinarEnviar recovers the
                // exact original bytes with getBytes.
                String[] arr = this.cfg.getParamTextoDespacho().split("[,;]");
                
                try {
                	for(String texto64 : arr) {
                		byte[] bytes = Base64.decode(texto64);
                    	File tmp = Utils.writeFile(bytes);
		                this.adicionarDocumento(tmp, tipo,
		                        null, null, new String(bytes, StandardCharsets.ISO_8859_1), this.cfg.getParamFormato(), null, tmp.getName());
		            }
                } catch (Exception ex) {
                    Log.erro(ex);
                    throw new ArquivoNaoIncluidoException("Erro ao criar o documento XML");
                }
			}
		}

		// Documents found by verification code are added without a file, so each is added once
		// with its own envelope rather than once per envelope. They stay EM_CARREGAMENTO until
		// carregarDocumento downloads them. A failed lookup stops the loading; a failure on one
		// document is logged and the rest continue.
		if (this.cfg.getParamCodigoVerificador() != null) {
			try {
				documentos = DocumentoService.getDocumentosByCodigoVerificador(this.cfg, this.cfg.getParamCodigoVerificador());
			} catch (Exception ex) {
				Log.erro(ex);
				throw new ArquivoNaoIncluidoException(ex);
			}
			if (documentos != null) {
				for (Documento doc : documentos) {
					try {
						if (doc.getEnvelope() == null) {
							doc.setEnvelope(this.cfg.getParamEnvelope());
						}
						if (doc.getFormato() == null) {
							doc.setFormato(this.cfg.getParamFormato());
						}
						// The type is rebuilt from the id and description the server sent with the
						// document, so it does not need to be in the configured list.
						final TbTipo tipo = new TbTipo(doc.getIdTipo(), doc.getTipo());
						this.adicionarDocumento(null, doc.getTipo(), tipo, doc, null, doc.getFormato(),
								StatusEnvio.EM_CARREGAMENTO, doc.getNomeArquivo());
					} catch (Exception e) {
						Log.erro(e);
					}
				}
			}
		}
		
		// Set to true after all three steps, even when none of them added a document.
		this.documentosCarregados = true;
	}


    /**
     * Rejects formats outside getFormatos and files over the size limit before anything is added.
     * A PDF larger than the per-volume limit is split into volumes, each added with the same name
     * and type; every volume, like any added file, becomes one upload per envelope.
     */
    public void incluirArquivoLista(TbTipo tipo, FileItemDTO dto) throws SistemaException {
		File file = dto.getFile();
		String name = dto.getFilename();
		
    	Formato formato = dto.getFormato();
		
		if (!this.documentoExtensaoPermitida(formato)) {
			throw new SistemaException(String.format("O documento %s precisa ser no formato PDF.", name));
		}
		if (!this.documentoTamanhoSuportado(file)) {
			throw new SistemaException(String.format("O documento %s excedeu o limite de tamanho.", name));
		}
    	
		if (formato == Formato.PDF && this.documentoDeveSerDividido(file)) {
			// This iText static flag lets PdfReader open PDFs restricted by an owner password; it
			// is global and stays set for every later reader in the process.
			PdfReader.unethicalreading = true;
			try {
				// The per-volume limit is in KB, so a limit of 5000 splits into pieces of at most
				// 5,120,000 bytes.
				List<String> splitFiles = Utils.splitPDFBySize(file, this.cfg.getTamanhoMaxCadaVolumeKb() * 1024);
				for (String splitFile : splitFiles) {
					this.adicionarDocumento(new File(splitFile), null, tipo, null, null, Formato.PDF, null, name);
				}
			} catch (Exception ex) {
				Log.erro(ex);
				throw new SistemaException(ex);
			}
		} else {
			try {
				this.adicionarDocumento(file, null, tipo, null, null, formato, null, name);
			} catch (IOException ex) {
				Log.erro(ex);
				throw new SistemaException(ex);
			}
		}
	}

    /**
     * When only a type description is given, it is matched case-insensitively against the
     * configured types and the last match wins; with no type at all the first configured type is
     * used, so the type list must not be empty. A file yields one upload per envelope, each with
     * its own Documento, while no file yields a single upload with doc as given and size 0.
     */
    public void adicionarDocumento(File file, String strTipo, TbTipo tbTipo, Documento doc,
            String txDocumento, Formato formato, StatusEnvio statusEnvio, String filename) throws IOException, SistemaException {

        TbTipo tipo = tbTipo;
        long length = 0;
        PdfReader pr = null;
        PdfReader pr1 = null;

        if (strTipo != null && tbTipo == null) {
            for (TbTipo t : this.cfg.getTiposDocumento()) {
                if (t.getDescricao().equalsIgnoreCase(strTipo)) {
                    tipo = t;
                }
            }
        }
        if (tipo == null) {
            tipo = this.cfg.getTiposDocumento().get(0);
        }

        if (file != null) {
            for (String envelope : this.envelopes) {
                boolean adicionar = false;
                if (formato == Formato.PDF) {
                    if (pr1 == null) {
						// How the PDF is restored depends on whether the document is unsigned; a
						// missing document counts as unsigned.
						final boolean seDocumentoPdfNaoAssinado = (doc == null || "N".equals(doc.getAssinado()));
                        FileDTO dto = Utils.restauraPdfSeDefeituoso(file, seDocumentoPdfNaoAssinado);
                        file = dto.getArquivo();
                        pr1 = dto.getPdfReader();
                    }
                    // The restored PDF is read once and reused through the first reader, and each
                    // envelope gets a new PdfReader built from it so uploads do not share one
                    // reader.
                    pr = new PdfReader(pr1);
                    length = pr.getFileLength();
                    adicionar = true;
                } else {
                    // In this branch file is never null, so the file size always overrides the
                    // text length set just before.
                    if (txDocumento != null) {
                        length = txDocumento.length();
                    }
                    if (file != null) {
                        length = file.length();
                    }
                    adicionar = true;
                }

                if (adicionar) {

                    Documento doc1;
                    if (doc == null) {
                        doc1 = new Documento();
                        doc1.setFormato(formato);
                    } else {
                        // Existing documents are copied per envelope, so setting the envelope
                        // below does not change the caller's object or the other uploads.
                        doc1 = doc.copy();
                    }
                    doc1.setEnvelope(envelope);
                    doc1.setSistema(this.cfg.getParamSistema());

                    this.adicionarDocumento(tipo, doc1, file, formato, pr, txDocumento,
                            length, statusEnvio, filename);
                }
            }
        } else {

            this.adicionarDocumento(tipo, doc, file, formato, pr, txDocumento,
                    length, statusEnvio, filename);

        }

    }

    /**
     * Builds the PdfUpload, PDF with a reader and other formats with the text, gives it the next
     * id and stores it. The status defaults to CARREGADO. A document already marked signed "S"
     * turns off primeiraAssinatura, which later changes the multi-page layout decision and the
     * signing call.
     */
    public void adicionarDocumento(TbTipo tipo, Documento doc, File file, Formato formato, PdfReader pr, String txDocumento,
            long tamanho, StatusEnvio statusEnvio, String filename) {

        PdfUpload pu = null;
        String path = null;

        if (file != null) {
            // The given name is kept even for split volumes, so all volumes of one PDF share the
            // original name; only a missing name falls back to the file's own name.
            if (filename == null) {
                filename = file.getName();
            }
            path = file.getAbsolutePath();
        }

        if (formato == Formato.PDF) {
            pu = new PdfUpload(tipo, file, path, filename, pr);
        } else {
            pu = new PdfUpload(tipo, file, path, filename, txDocumento, formato);
        }

        // Post-increment: with seqIdDoc at 5, this document gets id 5 and the counter moves to 6.
        pu.setIdDoc(this.seqIdDoc++);
        pu.setTamanho(Utils.getPadraoTamanho(tamanho));
        if (statusEnvio != null) {
            pu.setStatus(statusEnvio);
        } else {
            pu.setStatus(StatusEnvio.CARREGADO);
        }

        if (doc != null) {
            pu.setDocumento(doc);
            if ("S".equals(doc.getAssinado())) {
                pu.setPrimeiraAssinatura(false);
            }
        }

        this.listaDocumento.put(pu.getIdDoc(), pu);
    }

    /**
     * Size is truncated to whole KB before comparing, so with a limit of 1024 KB a file of
     * 1,049,599 bytes counts as 1024 KB and is accepted, while 1,049,600 bytes counts as 1025 and
     * is rejected.
     */
    private boolean documentoTamanhoSuportado(File f) {
        final int un = 1024;
        Long size = f.length();
        Long sizeKb = size / un;

        if (sizeKb <= this.cfg.getTamanhoMaxArquivoKB()) {
            return true;
        }

        return false;
    }
    
    /**
     * Uses the same truncation; splitting happens only when the KB value is strictly greater than
     * the per-volume limit, so a file exactly at the limit stays whole.
     */
    private boolean documentoDeveSerDividido(File f) {
        final int un = 1024;
        Long size = f.length();
        Long sizeKb = size / un;

        if (sizeKb > this.cfg.getTamanhoMaxCadaVolumeKb()) {
            return true;
        }

        return false;
    }

    private boolean documentoExtensaoPermitida(Formato formato) {

		return this.aceitaFormato(formato);
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getSoVersion() {
        return System.getProperty("os.name");
    }

    /**
     * Joins each document's JSON with commas inside brackets; an empty list gives "[]".
     */
    public String getDocumentosJson() {

        StringBuilder sb = new StringBuilder();
        String delimiter = "";

        for (PdfUpload pu : this.listaDocumento.values()) {
            sb.append(delimiter).append(pu.getDocumentoJson());
            delimiter = ",";
        }
        return new StringBuilder("[").append(sb.toString()).append("]").toString();
    }

    /**
     * Returns the first type whose id matches by numeric value, or null when none does; idTipo is
     * unboxed, so it must not be null.
     */
    public TbTipo findTipoById(Long idTipo) {
        for (TbTipo t : this.cfg.getTiposDocumento()) {
            if (t.getId().longValue() == idTipo.longValue()) {
                return t;
            }
        }
        return null;
    }

    public PdfUpload getDocumentById(Long idDoc) {
        return this.listaDocumento.get(idDoc);
    }

    public void removeById(Long idDoc) {

        this.listaDocumento.remove(idDoc);
    }

    /**
     * After this, executarAssinatura reports that no document was added, and the type list must be
     * loaded again through buscarConfigDinamica before types are used.
     */
    public void close() {
    	this.listaDocumento = null;
        this.seqIdDoc = 1L;
    	this.cfg.setTiposDocumento(null);
    }

    /**
     * Downloads the content of a document added by verification code, restores a PDF or reads the
     * text, and marks it CARREGADO. With marker signing the loaded item is copied once per
     * envelope; only the first copy keeps the verification code and is stored under its own id,
     * while later copies get new ids and no code. With seqIdDoc at 10 and three envelopes, the
     * second and third copies receive ids 10 and 11.
     */
    public List<PdfUpload> carregarDocumento(Long id) throws SistemaException, IOException, NenhumDocumentoException {
        PdfUpload item = this.listaDocumento.get(id);
        
        List<PdfUpload> retorno = new ArrayList<PdfUpload>();

        if (item == null) {
            throw new NenhumDocumentoException();
        }

        final Documento doc = item.getDocumento();

        File file = DocumentoService.getConteudoDocumento(doc, this.cfg);
        item.setFileName(doc.getNomeArquivo());
		// Only a document explicitly marked "N" counts as unsigned here, unlike
		// adicionarDocumento, which also treats a missing document as unsigned.
		final boolean seDocumentoPdfNaoAssinado = ("N".equals(doc.getAssinado()));

        if (doc.getFormato() == Formato.PDF) {

            FileDTO dto = Utils.restauraPdfSeDefeituoso(file, seDocumentoPdfNaoAssinado);
            file = dto.getArquivo();
            PdfReader pr = dto.getPdfReader();
            item.setConteudo(pr);
            item.setTamanho(Utils.getPadraoTamanho(pr.getFileLength()));

        } else {
            String txDocumento = Utils.readFileString(file);
            item.setTxDocumento(txDocumento);
            // For non-PDF formats the displayed size is the character count of the text, with 0
            // when nothing was read.
            item.setTamanho(Utils.getPadraoTamanho(txDocumento == null ? 0 : txDocumento.length()));

        }

        item.setOriginalFile(file);
        item.setPath(file.getAbsolutePath());
        item.setStatus(StatusEnvio.CARREGADO);
        
        int i = 0;
        
        if (this.assinaturaComMarcador) {
			for (String envelope : this.envelopes) {
				PdfUpload item1 = item.copy();
				item1.getDocumento().setEnvelope(envelope);
				item1.getDocumento().setSistema(this.cfg.getParamSistema());
				if (i > 0) {
					item1.getDocumento().setCodigoVerificador(null);
					item1.setIdDoc(this.seqIdDoc++);
				}
				this.listaDocumento.put(item1.getIdDoc(), item1);
				retorno.add(item1);
				i++;
        	}
        } else {
            this.listaDocumento.put(id, item);
            retorno.add(item);        	
        }

    	return retorno;
    }

    /**
     * Requires a process, since its number identifies the receipt; the file is downloaded once and
     * opened with the system's external viewer. Any failure, including a missing process, becomes
     * one generic message.
     */
    protected void openRecibo() throws SistemaException {
        try {
            if (this.recibo == null) {
                this.recibo = DocumentoService.getRecibo(this.cfg.getUrl("recibo-criacao-processo"), 
                		this.processo.getNrProcesso(), this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
            }
            if (this.recibo != null) {
				Utils.openFileExternal(this.recibo.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.getLogger(Assinar.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException("Erro na visualização do arquivo");
        }
    }

    /**
     * Certificate names pass through formatJsonValue before being placed in the JSON, while serial
     * numbers are inserted as they are; with no certificates loaded the result is "[]".
     */
    public String getCertificadosJson() {

        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        if (this.cfg.getCertificados() != null) {
	        for (Certificado cert : this.cfg.getCertificados()) {
	            sb.append(delimiter).append(new StringBuilder("{\"certificado\":\"").append(Utils.formatJsonValue(cert.getNome())).append("\",")
	                    .append("\"serial\":\"").append(cert.getSerialNumber()).append("\"}").toString());
	            delimiter = ",";
	        }
        }

        return new StringBuilder("[").append(sb.toString()).append("]").toString();

    }

    /**
     * Returns a new list, so removing entries from it does not change the session's documents.
     */
    public List<PdfUpload> getRetorno() {
        List<PdfUpload> lrd = new ArrayList<>();

        int qtdeTotal = listaDocumento.size();
        if (qtdeTotal > 0) {

            for (Map.Entry<Long, PdfUpload> entry : listaDocumento.entrySet()) {
                lrd.add(entry.getValue());

            }
        }
		return lrd;
    }

    public int getQtdTiposDocumentos() {
        return this.cfg.getTiposDocumento().size();
    }

    /**
     * Requires at least one configured type and returns the first one's description.
     */
    public String getStrTiposDocumentos() {
        return this.cfg.getTiposDocumento().get(0).getDescricao();
    }

    /**
     * Checks run in order: the power-of-attorney flow accepts only XML; process creation, marker
     * signing or any system other than SIGED accept only PDF; otherwise the multi-format list
     * applies. aceitaFormato and listFormatos both follow this choice.
     */
    public List<Formato> getFormatos() {
        List<Formato> formatos;

        if (this.cfg.isParamProcuracao()) {
        	formatos = Formato.getSomenteXml();
        } else if (this.cfg.isParamCriarProcesso() || this.cfg.isParamMarcador() || !this.cfg.isSiged()) {
        	formatos = Formato.getSomentePdf();
        } else {
        	formatos = Formato.getMultiTipoAssinatura();
        }
        	
        return formatos;
    }

    private boolean aceitaFormato(Formato formato) {
        for (Formato f : getFormatos()) {
            if (formato == f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces the accept list for a file chooser, with ".jpeg" inserted right after JPG; if the
     * acronyms were PDF and JPG, the result would be ".pdf,.jpg,.jpeg".
     */
    public String listFormatos() {
        String txt = "";
        String delimiter = "";
        for (Formato f : getFormatos()) {
            txt += delimiter + "." + f.getSigla().toLowerCase();
            delimiter = ",";
            if (f == Formato.JPG) {
                txt += ",.jpeg";
            }
        }
        return txt;
    }

    /**
     * Chooses where signing data comes from. Non-PDF documents on SIGED use the multimedia query.
     * With no document, the configured envelope is queried and the server's Documento is used
     * whole. A document without an id is merged with the envelope query, and a stored document
     * only gets the current server date. The server generates a verification code only when the
     * document has none.
     */
    private Documento getInfoDocumentoAssinado(Documento documento, PdfUpload pu) throws SistemaException {

        boolean geraCodigoVerificador = true;
        boolean geraPaginaInicial = true;
        String url = null;

        if (documento != null && documento.getCodigoVerificador() != null) {
            geraCodigoVerificador = false;
        }
		Formato formato = pu.getFormato();

        if (documento != null && documento.getFormato() != Formato.PDF && this.cfg.isSiged()) {

            return getInfoAssinadoMultimida(documento, pu);

        } else if (documento == null && formato != Formato.PDF && this.cfg.isSiged()) {

            return getInfoAssinadoMultimida(documento, pu);

        } else if (documento == null) {
        	url = this.cfg.getUrlDestino("busca-qtd-paginas-envelope", this.cfg.getParamEnvelope(), this.cfg.getParamSistema(), false, null);
            documento = DocumentoService.findQtdPaginasEnvelope(url, this.cfg.getParamEnvelope(), 
            		this.cfg.getParamSistema(), geraCodigoVerificador, geraPaginaInicial, this.cfg.getTimeout());
        } else if (documento.getIdDocumento() == null) {
        	url = this.cfg.getUrlDestino("busca-qtd-paginas-envelope", documento.getEnvelope(), this.cfg.getParamSistema(), false, documento.getAmbienteDoc());
            final Documento doc = DocumentoService.findQtdPaginasEnvelope(url, documento.getEnvelope(), 
            		documento.getSistema(), geraCodigoVerificador, geraPaginaInicial, this.cfg.getTimeout());
            documento.setNumPaginaInicial(doc.getNumPaginaInicial());
            documento.setEnvelope(doc.getEnvelope());
            // An existing verification code is never overwritten; only a missing one is taken from
            // the server, together with the excluded flag 'N'.
            if (documento.getCodigoVerificador() == null) {
                documento.setCodigoVerificador(doc.getCodigoVerificador());
                documento.setCsExcluido('N');
            }
            documento.setDataAssinatura(doc.getDataAssinatura());
        } else {
            url = this.cfg.getUrl("busca-data-atual");
            final Date data = DocumentoService.getDataAtual(url,  this.cfg.getCertificadoConexaoServidor(), this.cfg.getTimeout());
            documento.setDataAssinatura(data);
        }

        return documento;
    }

    /**
     * Same merge rule as the envelope branch, using the multimedia query: with no document the
     * server's result is used whole; otherwise initial page, envelope and date are copied, and the
     * verification code only when missing.
     */
    private Documento getInfoAssinadoMultimida(Documento documento, PdfUpload pu) throws SistemaException {
        boolean geraCodigoVerificador = true;
        String url = null;
        if (documento != null && documento.getCodigoVerificador() != null) {
            geraCodigoVerificador = false;
        }

        if (documento == null) {
        	url = this.cfg.getUrl("busca-qtd-paginas-multimidia");
            documento = DocumentoService.proximoDocumentoOutrosFormatos(url, this.cfg.getParamEnvelope(), 
            		this.cfg.getParamSistema(), geraCodigoVerificador, pu, this.cfg.getTimeout());
        } else {
        	url = this.cfg.getUrl("busca-qtd-paginas-multimidia");
            final Documento doc = DocumentoService.proximoDocumentoOutrosFormatos(url, documento.getEnvelope(), 
            		documento.getSistema(), geraCodigoVerificador, pu, this.cfg.getTimeout());
            documento.setNumPaginaInicial(doc.getNumPaginaInicial());
            documento.setEnvelope(doc.getEnvelope());
            if (documento.getCodigoVerificador() == null) {
                documento.setCodigoVerificador(doc.getCodigoVerificador());
                documento.setCsExcluido('N');
            }
            documento.setDataAssinatura(doc.getDataAssinatura());
        }

        return documento;
    }

    /**
     * Renders the mirror text as a letterhead PDF for the mirror's envelope, falling back to the
     * configured one, then signs it using the main document's signing date so both carry the same
     * timestamp. The CRC is always recomputed, the call is treated as a first signature with the
     * multi-page layout, and the page count comes from the rendered PDF. The upload sends no
     * separate signature bytes.
     */
    private void enviarSePossuirDocumentoEspelho(PdfUpload pu, Date dataAssinatura)
            throws SistemaException, AssinadorException, IOException, DocumentoNaoEnviadoException {
        Documento documento = pu.getDocumentoEspelho();

        if (documento == null) {
            return;
        }

        documento.setIdTipo(pu.getTipo().getId());
        documento.setTipo(pu.getTipo().getDescricao());

        String nomeAssinatura = this.cfg.getCertificadoSelecionado().getNome().toUpperCase();

        String content64 = Utils.getTextoDocumentoEspelho(documento, nomeAssinatura, pu);
        File tmp;
        boolean timbrado = true;
        String envelope = documento.getEnvelope();
        if (envelope == null) {
            envelope = this.cfg.getParamEnvelope();
        }

        tmp = DocumentoService.getTransformDocumento(this.cfg, content64, envelope, timbrado, this.cfg.getCertificadoConexaoServidor());
        Assinatura assinatura = new Assinatura();
        assinatura.setAssinador(new StringBuilder().append(this.cfg.getVersion()).append(";").append(this.cfg.getParamAmbiente()).toString());
        assinatura.setNmResponsavel(nomeAssinatura);
        assinatura.setNrResponsavel(this.cfg.getParamNrCpfCnpj());
        assinatura.setDtAssinatura(dataAssinatura);

        final String txtAssinatura = AssinadorPdfCrc.getTarjaAssinatura(dataAssinatura, nomeAssinatura, documento.getCodigoVerificador(), true);

        documento.setCdCrc(CriadorCRC32.calcular(documento.getCodigoVerificador(), dataAssinatura));

		AssinadorPdfCrc assinador = new AssinadorPdfCrc(this.cfg.getCertificadoSelecionado());
        final PdfReader pr = new PdfReader(tmp.getAbsolutePath());

        File conteudoAssinado = assinador.assinarEmArquivo(pr, txtAssinatura, this.cfg.getParamPaginarDocumento(),
                documento.getNumPaginaInicial(), "SHA-256", true, true, documento.toDocumentoDTO());

        String fileName = "espelho.pdf";

        documento.setFormato(Formato.PDF);
        documento.setAssinado("S");
        documento.setIdUsuario(this.cfg.getParamNrCpfCnpj());
        if (documento.getNomeArquivo() == null) {
            documento.setNomeArquivo(fileName);
        }
        documento.setNomeAssinatura(nomeAssinatura);
        documento.setQtdPaginas(pr.getNumberOfPages());
        documento.setDataAssinatura(dataAssinatura);
        if (documento.getTbSigilo() == null) {
            documento.setTbSigilo(new TbSigilo(1, "Público"));
        }

		// The same uploader as the main document is used, with the mirror's own verification code
		// and the date passed in.
		RetornoDocumento retorno = DocumentoService.insertUploadDocumento(this.cfg, documento, assinatura, conteudoAssinado, null, this.cfg.getCertificadoConexaoServidor());
		// A rejected mirror leaves the document at ENVIANDO_DOCUMENTO_ESPELHO, so the next call
		// sends the mirror again.
		if (!retorno.isIncluido()) {
			throw new SistemaException(retorno.getMensagem());
		}
    }


}
