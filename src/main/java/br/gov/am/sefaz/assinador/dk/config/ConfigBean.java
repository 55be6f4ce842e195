package br.gov.am.sefaz.assinador.dk.config;

import br.gov.am.sefaz.assinador.dk.enums.Ambiente;
import br.gov.am.sefaz.assinador.dk.enums.ConsultaTipoDocumento;
import br.gov.am.sefaz.assinador.dk.exception.PropriedadeNaoEncontradaException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;

public class ConfigBean {

	
	/* Parametros */
	private String paramNrCpfCnpj;
	private String paramSistema;
	private String paramEnvelope;
	private String paramAmbiente;
	private String paramTextoDespacho;
	private String paramCodigoVerificador;
	private String paramNrInteressado;
	private Long paramIdClassificacao;

	private boolean paramCriarProcesso;
	private String paramIdsTipoDocumento;
	private String paramIdsTipoDocumentoObrigatorio;
	private boolean paramPaginarDocumento;
	private Formato paramFormato;
	
	private String paramMarcador;

    private String paramProcessosMarcador;
    
    /**
     * Envelope original a ser criado processo.
     */
    private String paramEnvelopeCriarProcesso;
    
    private String paramCode;

	
	/**
	 * Para criar processo automático do DTE.
	 */
	 private boolean paramCriarProcessoDte = false;
	 
		/**
		 * Criar processo proveniente do protocolo virtual..
		 */
		 private boolean paramCriarProcessoProtocoloVirtual = false;
	

		 /**
		  * Se declarar é Procuração.
		  */
		 private boolean paramProcuracao = false;
		 
		 
		 /**
		  * Identificador do usuário de cadastro na carga de documentos.
		  */
		private String paramIdUsuarioCadastro;
		
		 /**
		  * Identificador da sessão de carga de documentos
		  */
		private String paramIdSessao;

		/**
		 * Identificador de acesso onde deverá ser realizado o asserção em SAP
		 */
		private String paramIdAcesso;

		/**
		 * Identificador de usuário de processo onde deverá ser realizado o asserção em SAP
		 */
		private String paramIdUsuarioProcesso;
		
	/* Objetos gerados */
	private Certificado certificadoSelecionado;
	private Dispositivo dispositivo;

	/* Filtros para carga dos tipos de documentos */
	private List<TbTipo> tiposDocumento = new ArrayList<TbTipo>();

	/**
	 * Nos casos que houver parâmetros ids_tipo_documento_obrigatorio. Lista
	 * que mantem a referência dos seleccionados no JList de obrigatório.
	 */
	private List<TbTipo> tiposObrigatorio = new ArrayList<TbTipo>();

	/**
	 * Lista de certificados da máquina cliente.
	 */
	private List<Certificado> certificados = null;

	/**
	 * Tipo de documento selecionado na lista.
	 */
	private TbTipo tipoDocumentoSelecionado;

	private ConsultaTipoDocumento consultaTipoDocumento = ConsultaTipoDocumento.GERAL;

	private String consultaFiltroTipo; // Tipo utilizado do filtro do webservice

	/**
	 * Versão da Aplicação Cliente.
	 */
	private String version;
	
	/**
	 * Guarda as configurações de URLs conforme o ambiente: Produção, Homologação e Desenvolvimento.
	 */
	private Properties properties;
	
	/**
	 * Protocolo da API.
	 */
	private String protocolo;
	
	/**
	 * Timeout para conexão.
	 */
	private Integer timeout;
	
	/**
	 * Identificação do navegador.
	 */
	private String navegadorVersion;
	

	
	/* Construtores */

	public ConfigBean() throws SistemaException {
		/* Default */
		this.paramCriarProcesso = false;
		this.paramPaginarDocumento = true;
		this.paramFormato = Formato.PDF;
		this.paramMarcador = null;
		// No sistema is known here, so the filter stays null until setParamSistema is called.
		this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_SISTEMA);

		this.carregarConfiguracaoLocal();
	}

	public ConfigBean(String ambiente, String nrCpfCnpj, String sistema, String envelope) throws SistemaException {

		// The mode is set before setParamSistema so that the setter copies sistema into the
		// filter. The reverse order would leave the filter null.
		this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_SISTEMA);
		/* ambiente */
		this.setParamAmbiente(ambiente);
		/* CPF/CNPJ */
		this.paramNrCpfCnpj = nrCpfCnpj;
		/* Sistema */
		this.setParamSistema(sistema);
		/* Envelope */
		this.paramEnvelope = envelope;
		/* Default */
		this.paramCriarProcesso = false;
		this.paramPaginarDocumento = true;
		this.paramFormato = Formato.PDF;
		this.paramMarcador = null;

		this.carregarConfiguracaoLocal();
	}

	/**
	 * Reads the launch parameters from the map and then picks the document-type query mode. The
	 * checks run in this order: ids_tipo_documento, ids_tipo_documento_obrigatorio, grupotipo,
	 * grupo, classificacao. Each one found overrides the mode and filter set before it, so with
	 * both grupotipo and classificacao present, classificacao wins. initParams can still override
	 * the result afterwards.
	 */
	public ConfigBean(Map<String, String> map) throws SistemaException {

		/* CPF/CNPJ */
		this.paramNrCpfCnpj = this.getParamMap(map, "usuario");
		/* Sistema */
		this.paramSistema = this.getParamMap(map, "sistema");
		/* Interessado */
		this.paramNrInteressado = this.getParamMap(map, "interessado");
		/* Marcador */
		this.paramMarcador = this.getParamMap(map, "marcador");
        /* Processos Marcador */
		this.paramProcessosMarcador = this.getParamMap(map, "processos_marcador");
		/* Envelope */
		this.paramEnvelope = this.getParamMap(map, "envelope");
		/* ambiente */
		this.setParamAmbiente(this.getParamMap(map, "ambiente"));
		/* TextoDespacho */
		this.paramTextoDespacho = this.getParamMap(map, "texto");
		/* CodigoVerificador */
		this.paramCodigoVerificador = this.getParamMap(map, "documentos");
		/* Code  */
		this.paramCode = this.getParamMap(map, "code"); // Guarda o nome da URL do Server.
		
		/* Identificador do usuário de cadastro na carga de documentos */
		this.paramIdUsuarioCadastro = this.getParamMap(map, "id_usuario_cadastro");
		/* Identificador da sessão de carga de documentos */
		this.paramIdSessao = this.getParamMap(map, "id_sessao");
		/* Identificador de acesso onde deverá ser realizado o asserção em SAP	 */
		this.paramIdAcesso = this.getParamMap(map, "id_acesso");
		/* Identificador de usuário de processo onde deverá ser realizado o asserção em SAP */
		this.paramIdUsuarioProcesso = this.getParamMap(map, "id_usuario_processo");
		
		/* Default */
		this.paramFormato = Formato.PDF;
		this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_SISTEMA);
		// paramSistema was assigned directly, bypassing setParamSistema, so the filter has to be
		// set here for the POR_SISTEMA mode.
		this.setConsultaFiltroTipo(this.paramSistema);

		String ids = this.getParamMap(map, "ids_tipo_documento");
		if (ids != null) {
			this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_IDS);
			this.setParamIdsTipoDocumento(ids);
			
			// Sets the mandatory list to empty rather than null whenever ids are given. It is
			// replaced just below if the mandatory parameter is also present.
			this.setParamIdsTipoDocumentoObrigatorio("");
		}
		
		ids = this.getParamMap(map, "ids_tipo_documento_obrigatorio");
		if (ids != null) {
			this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_IDS);
			this.setParamIdsTipoDocumentoObrigatorio(ids);
		}

		String grupoTipo = this.getParamMap(map, "grupotipo");
		if (grupoTipo != null) {
			this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_GRUPO);
			this.setConsultaFiltroTipo(grupoTipo); // Variável recebe qualquer coisa, a escolha do serviço está no set
														// consultaTipoDocumento
		}

		String classif = getParamMap(map, "grupo");

		if (classif != null) {
			try {
				// Parsing comes first, so a non-numeric value is logged and leaves the earlier
				// mode and filter untouched. The filter is set again below because
				// setParamIdClassificacao only updates it when the mode is already
				// POR_CLASSIFICACAO.
				this.setParamIdClassificacao(Long.parseLong(classif));
				this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_CLASSIFICACAO);
				this.setConsultaFiltroTipo(classif); // Variável recebe qualquer coisa, a escolha do serviço está no set
														// consultaTipoDocumento

			} catch (Exception e) {
				Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			}
		}

		// Read after "grupo", so when both are present and numeric this value is the one kept.
		classif = getParamMap(map, "classificacao");

		if (classif != null) {
			try {
				this.setParamIdClassificacao(Long.parseLong(classif));
				this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_CLASSIFICACAO);
				this.setConsultaFiltroTipo(classif); // Variável recebe qualquer coisa, a escolha do serviço está no set
														// consultaTipoDocumento

			} catch (Exception e) {
				Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			}
		}

		String pag = getParamMap(map, "paginar_documento");

		// Pagination stays on unless the value is "false" in any case. For example "0" or "no"
		// still paginate.
		this.paramPaginarDocumento = (pag == null) || (!"false".equalsIgnoreCase(pag));

		// Must run after envelope and usuario are read, because the temporary envelope is built
		// from the CPF/CNPJ and the original envelope is saved from paramEnvelope.
		initParams(); // Parametros Internos, utilizados em caso de criação de processo.

		this.carregarConfiguracaoLocal();
		
	}

	/**
	 * Derives internal flags from the parameters already loaded. With an interessado, it switches
	 * to process creation and replaces the envelope with a temporary one. A second call would
	 * store that temporary envelope as the original, so it should run once per configuration.
	 */
	public void initParams() {

		if (this.paramAmbiente != null) {
			this.paramAmbiente = this.paramAmbiente.toLowerCase();
		}

		if (this.paramNrInteressado != null) {

			this.paramCriarProcesso = true; // Se tem interessado tem que gerar documento primeiro
			this.paramEnvelopeCriarProcesso = this.paramEnvelope; // Guarda o envelope original.
			// Gives the CPF/CNPJ, a hyphen and a 14-digit timestamp; the envelope passed in is
			// kept in paramEnvelopeCriarProcesso.
			this.paramEnvelope = this.criarEnvelopeTemporario();

			// Matched with endsWith, so paramCode may carry any prefix before the applet name.
			if ((this.paramCode != null) && (this.paramCode.endsWith("CartorioAppletDTE"))) {
				this.paramCriarProcessoDte = true;
			}

			if ((this.paramCode != null) && (this.paramCode.endsWith("CartorioAppletProtocoloVirtual"))) {
				this.paramCriarProcessoProtocoloVirtual = true;
			}
		}

		// Verifica Xml / Txt
		if (this.paramCode != null) {
			
			if (this.paramCode.endsWith("CartorioAppletXml")) {
				this.paramFormato = Formato.XML;
				this.paramProcuracao = true;
			}
			
			// The Txt variant forces POR_IDS with a fixed id. This discards any mode or filter
			// chosen from the map parameters.
			if (this.paramCode.endsWith("CartorioAppletTxt")) {
				this.paramFormato = Formato.TXT;
				this.setConsultaTipoDocumento(ConsultaTipoDocumento.POR_IDS);
				this.setParamIdsTipoDocumento("292");
				this.setConsultaFiltroTipo("292");
			}

		}

	}
	
	/**
	 * Looks the key up as given, then in lower case, then in upper case. The value is trimmed, and
	 * "null", "undefined" (any case) or blank become null. Every key except "texto" is URL-decoded
	 * as UTF-8, so "+" turns into a space. If decoding throws, the error is logged and the
	 * trimmed, undecoded value is returned. A null map gives null.
	 */
	private String getParamMap(Map<String, String> map, String param) {
		String retorno = null;
		
		try {
			
			String valor = map.get(param);
			if (valor == null) {
				valor = map.get(param.toLowerCase());	
			}
			if (valor == null) {
				valor = map.get(param.toUpperCase());	
			}
			if (valor != null) {
				retorno = valor.trim();
				if ((retorno.equalsIgnoreCase("null")) || (retorno.equalsIgnoreCase("undefined")) ||(retorno.isEmpty())) {
					retorno = null;
				} else if (!"texto".equals(param)) {
					// O parâmetro "texto" não é decodificado.
					retorno = URLDecoder.decode(retorno, StandardCharsets.UTF_8.name());
				}
			}
			
		} catch (Exception e) {
			Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, e.getMessage(), e);
		}
		
		return retorno;
	}

	/**
	 * Retorna o certificado de conexão com o servidor para SSL. Retorna null
	 * caso o ambiente seja Homologação.
	 * 
	 * @return Certificado
	 */
	public Certificado getCertificadoConexaoServidor() {
		// Compared case-insensitively, and any other value, null included, returns the selected
		// certificate.
		return "hom".equalsIgnoreCase(paramAmbiente) ? null : certificadoSelecionado;
	}

	/* FIM - Construtores */

	/* Get/Set */

	public String getParamNrCpfCnpj() {
		return paramNrCpfCnpj;
	}

	public void setParamNrCpfCnpj(String paramNrCpfCnpj) {
		this.paramNrCpfCnpj = paramNrCpfCnpj;
	}

	public Certificado getCertificadoSelecionado() {
		return certificadoSelecionado;
	}

	public void setCertificadoSelecionado(Certificado certificadoSelecionado) {
		this.certificadoSelecionado = certificadoSelecionado;
	}

	public Dispositivo getDispositivo() {
		return dispositivo;
	}

	public void setDispositivo(Dispositivo dispositivo) {
		this.dispositivo = dispositivo;

	}

	/* Get/Set TbTipoSelecionado */

	public List<TbTipo> getTiposDocumento() {
		return tiposDocumento;
	}

	public void setTiposDocumento(List<TbTipo> tiposDocumento) {
		this.tiposDocumento = tiposDocumento;
	}

	public TbTipo getTipoDocumentoSelecionado() {
		return tipoDocumentoSelecionado;
	}

	public void setTipoDocumentoSelecionado(TbTipo tipoDocumentoSelecionado) {
		this.tipoDocumentoSelecionado = tipoDocumentoSelecionado;
	}

	public ConsultaTipoDocumento getConsultaTipoDocumento() {
		return consultaTipoDocumento;
	}

	public void setConsultaTipoDocumento(ConsultaTipoDocumento consultaTipoDocumento) {
		this.consultaTipoDocumento = consultaTipoDocumento;
	}

	public String getParamSistema() {
		return paramSistema;
	}

	/**
	 * The filter only follows sistema while the mode is POR_SISTEMA. Call setConsultaTipoDocumento
	 * first when both are changed.
	 */
	public void setParamSistema(String paramSistema) {
		this.paramSistema = paramSistema;
		if (paramSistema != null) {
			if (consultaTipoDocumento == ConsultaTipoDocumento.POR_SISTEMA) {
				consultaFiltroTipo = paramSistema;
			}
		}
	}

	/* Get/Set ParamEnvelope */

	public String getParamEnvelope() {
		return paramEnvelope;
	}

	public void setParamEnvelope(String paramEnvelope) {
		this.paramEnvelope = paramEnvelope;
	}

	/* Get/Set ParamAmbiente */

	public String getParamAmbiente() {
		return paramAmbiente;
	}

	/**
	 * Stored in lower case so that keys such as "prd.url" match whatever case the caller used.
	 */
	public void setParamAmbiente(String paramAmbiente) {
		if (paramAmbiente != null) {
			this.paramAmbiente = paramAmbiente.toLowerCase();
		} else {
			this.paramAmbiente = null;
		}
	}
	
	/* Get/Set ParamTextoDespacho */

	public String getParamTextoDespacho() {
		return paramTextoDespacho;
	}

	public void setParamTextoDespacho(String paramTextoDespacho) {
		this.paramTextoDespacho = paramTextoDespacho;
	}

	public String getConsultaFiltroTipo() {
		return consultaFiltroTipo;
	}

	public void setConsultaFiltroTipo(String consultaFiltroTipo) {
		this.consultaFiltroTipo = consultaFiltroTipo;
	}

	public String getVersion() {
		return version;
	}

	public String getParamCodigoVerificador() {
		return paramCodigoVerificador;
	}

	public void setParamCodigoVerificador(String paramCodigoVerificador) {
		this.paramCodigoVerificador = paramCodigoVerificador;
	}

	/**
	 * @return the paramNrInteressado
	 */
	public String getParamNrInteressado() {
		return paramNrInteressado;
	}

	/**
	 * @param paramNrInteressado
	 *            the paramNrInteressado to set
	 */
	public void setParamNrInteressado(String paramNrInteressado) {
		this.paramNrInteressado = paramNrInteressado;
	}

	public boolean isParamCriarProcesso() {
		return paramCriarProcesso;
	}

	public void setParamCriarProcesso(boolean paramCriarProcesso) {
		this.paramCriarProcesso = paramCriarProcesso;
	}

	/**
	 * @return the paramIdClassificacao
	 */
	public Long getParamIdClassificacao() {
		return paramIdClassificacao;
	}

	/**
	 * @param paramIdClassificacao
	 *            the paramIdClassificacao to set
	 */
	public void setParamIdClassificacao(Long paramIdClassificacao) {
		// Same rule as setParamSistema: the filter becomes the id as text only in
		// POR_CLASSIFICACAO mode, e.g. 15 gives "15".
		this.paramIdClassificacao = paramIdClassificacao;
		if (paramIdClassificacao != null) {
			if (consultaTipoDocumento == ConsultaTipoDocumento.POR_CLASSIFICACAO) {
				consultaFiltroTipo = "" + paramIdClassificacao;
			}
		}
	}

	public String getParamIdsTipoDocumento() {
		return paramIdsTipoDocumento;
	}

	public void setParamIdsTipoDocumento(String paramIdsTipoDocumento) {
		this.paramIdsTipoDocumento = paramIdsTipoDocumento;
	}

	public String getParamIdsTipoDocumentoObrigatorio() {
		return paramIdsTipoDocumentoObrigatorio;
	}

	public void setParamIdsTipoDocumentoObrigatorio(String paramIdsTipoDocumentoObrigatorio) {
		this.paramIdsTipoDocumentoObrigatorio = paramIdsTipoDocumentoObrigatorio;
	}

	public boolean getParamPaginarDocumento() {
		return paramPaginarDocumento;
	}

	public void setParamPaginarDocumento(boolean paramPaginarDocumento) {
		this.paramPaginarDocumento = paramPaginarDocumento;
	}

	public Formato getParamFormato() {
		return paramFormato;
	}

	public void setParamFormato(Formato paramFormato) {
		this.paramFormato = paramFormato;
	}

	public String getParamMarcador() {
		return paramMarcador;
	}

	/**
	 * The map constructor assigns the field directly, but getParamMap already turns blank values
	 * into null, so both paths agree.
	 */
	public void setParamMarcador(String paramMarcador) {
		
		// Marcador vazio é tratado como ausente.
		if (paramMarcador != null) {
			if (paramMarcador.trim().isEmpty()) {
				paramMarcador = null;
			}
		}

		this.paramMarcador = paramMarcador;
	}


	/**
	 * Pega uma propriedade específica do properties.
	 * 
	 * @param nmPropriedade String
	 * @return String
	 * @throws SistemaException
	 */
	public String getPropriedadeArquivoConfiguracao(String nmPropriedade) throws SistemaException {
		
		// The key is ambiente, a dot, then the name; "prd" and "x" give "prd.x". With a null
		// ambiente the key begins with "null.". A missing key throws rather than returning null.
		String propPath = this.paramAmbiente + "." + nmPropriedade;
		if (!properties.containsKey(propPath)) {
			throw new PropriedadeNaoEncontradaException(nmPropriedade);
		}

		String valor = properties.getProperty(propPath);
		
		return valor;
	}
	
	/**
	 * Retorna a URL definida no arquivo de configuração para uma determinada propriedade.
	 * Será obtido da propriedade composta [SIGLA-DE-AMBIENTE + '.url'] com o valor da
	 * propriedade correspondente ao parâmetro {@code nmPropriedade}.
	 * 
	 * Ex.: url = prd.url + api.v1.autenticar-sap
	 * 
	 * @param nmPropriedade String
	 * @return String
	 * @throws SistemaException 
	 */
	public String getUrl(String nmPropriedade) throws SistemaException {
		
		return getUrl(paramAmbiente, nmPropriedade);
	}
	
	/**
	 * Retorna a URL definida no arquivo de configuração para uma determinada propriedade de um determinado AMBIENTE.
	 * @param ambiente
	 * @param nmPropriedade
	 * @return
	 * @throws SistemaException
	 */
	public String getUrl(String ambiente, String nmPropriedade) throws SistemaException {
			
			// Both the environment base and the path property must exist. They are concatenated
			// with no separator added, so any slash must already be in one of the values.
			String propPath = ambiente + ".url";
			if (!properties.containsKey(propPath)) {
				throw new PropriedadeNaoEncontradaException(propPath);
			}

			if (!properties.containsKey(nmPropriedade)) {
				throw new PropriedadeNaoEncontradaException(nmPropriedade);
			}

			String url = properties.getProperty(propPath) + properties.getProperty(nmPropriedade);
			
			return url;
	}
	
	
	public String getUrlDestino(String nmPropriedade, String envelope, String sistema, boolean jaAssinado, Ambiente ambiente) throws SistemaException {
		
		// An explicit Ambiente takes precedence over paramAmbiente. A null envelope is treated as
		// empty so startsWith cannot throw.
		String ambienteDestino = ambiente != null ? ambiente.getSigla() : paramAmbiente;
		envelope = envelope == null ? "" : envelope;
		
		// Para esse caso a produção em Produção irá direto no ambiente do PRODAM.
		if ("prd".equals(ambienteDestino) && envelope.startsWith("01.01.013102.") && "SIGED".equals(sistema) && !jaAssinado) {
			ambienteDestino = "prodam";
		}
		
		String propPath = ambienteDestino + ".url";
		if (!properties.containsKey(propPath)) {
			throw new PropriedadeNaoEncontradaException(propPath);
		}

		if (!properties.containsKey(nmPropriedade)) {
			throw new PropriedadeNaoEncontradaException(nmPropriedade);
		}

		String url = properties.getProperty(propPath) + properties.getProperty(nmPropriedade);
		
		return url;
			
	}
	
	/**
	 * Retorna a URL definida no arquivo de configuração para uma determinada propriedade.
	 * Será obtido da propriedade composta [SIGLA-DE-AMBIENTE + '.url-http'] com o valor da
	 * propriedade correspondente ao parâmetro {@code nmPropriedade}.
	 * 
	 * Ex.: url = prd.url-http + public.validador-documento
	 * 
	 * @param nmPropriedade String
	 * @return String
	 * @throws SistemaException 
	 */
	public String getUrlHttp(String nmPropriedade) throws SistemaException {
		
		// Falls back to "prd" when no ambiente was given, unlike getUrl.
		String propPath = Utils.nvl(paramAmbiente, "prd") + ".url-http";
		if (!properties.containsKey(propPath)) {
			throw new PropriedadeNaoEncontradaException(propPath);
		}

		if (!properties.containsKey(nmPropriedade)) {
			throw new PropriedadeNaoEncontradaException(nmPropriedade);
		}

		String url = properties.getProperty(propPath) + properties.getProperty(nmPropriedade);
		
		return url;
	}
	
	/**
	 * Retorna o tamanho máximo de arquivo em KB.
	 * @return int
	 */
	public int getTamanhoMaxArquivoKB() {
		
		String valor = this.properties.getProperty("tamanho-max-arquivo-kb");
		
		// A missing or non-numeric property makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(valor);
		
		
	}
	
	/**
	 * Retorna o tamanho máximo de cada volume para divisão.
	 * @return int
	 */
	public int getTamanhoMaxCadaVolumeKb() {
		
		String valor = this.properties.getProperty("tamanho-max-cada-volume-kb");
		
		return Integer.parseInt(valor);
		
	}

	
	/**
	 * Retorna o "timeout" para conexão.
	 * @return Integer
	 */
	public Integer getTimeout() {
		
		// Read once and cached. Later changes to the properties are not seen, and a missing
		// property throws NumberFormatException.
		if (this.timeout == null) {
			String valor = this.properties.getProperty("conexao-timeout");
			
			this.timeout = Integer.parseInt(valor);
		}
		
		return this.timeout;
		
	}
	
	/**
	 * Retorna o Protocolo da API.
	 * @return String
	 */
	public String getProtocolo() {
		
		// Cached on the first call using the ambiente at that time. A later change of ambiente
		// does not refresh it, and a missing key leaves null, which is read again on each call.
		if (this.protocolo == null) 
			this.protocolo= this.properties.getProperty(this.paramAmbiente + ".protocolo");
		
		return this.protocolo;
		
	}


	public String getParamProcessosMarcador() {
		return paramProcessosMarcador;
	}

	public void setParamProcessosMarcador(String paramProcessosMarcador) {
		this.paramProcessosMarcador = paramProcessosMarcador;
	}

	/**
	 * @return the paramCode
	 */
	public String getParamCode() {
		return paramCode;
	}

	/**
	 * @param paramCode the paramCode to set
	 */
	public void setParamCode(String paramCode) {
		this.paramCode = paramCode;
	}
	
	/**
	 * @return the paramCriarProcessoDte
	 */
	public boolean isParamCriarProcessoDte() {
		return paramCriarProcessoDte;
	}

	/**
	 * @param paramCriarProcessoDte the paramCriarProcessoDte to set
	 */
	public void setParamCriarProcessoDte(boolean paramCriarProcessoDte) {
		this.paramCriarProcessoDte = paramCriarProcessoDte;
	}
	
	public boolean isParamCriarProcessoProtocoloVirtual() {
		return paramCriarProcessoProtocoloVirtual;
	}

	public void setParamCriarProcessoProtocoloVirtual(boolean paramCriarProcessoProtocoloVirtual) {
		this.paramCriarProcessoProtocoloVirtual = paramCriarProcessoProtocoloVirtual;
	}



	public String getParamIdUsuarioCadastro() {
		return paramIdUsuarioCadastro;
	}

	public void setParamIdUsuarioCadastro(String paramIdUsuarioCadastro) {
		this.paramIdUsuarioCadastro = paramIdUsuarioCadastro;
	}

	public String getParamIdSessao() {
		return paramIdSessao;
	}

	public void setParamIdSessao(String paramIdSessao) {
		this.paramIdSessao = paramIdSessao;
	}
	
	public String getParamIdAcesso() {
		return this.paramIdAcesso;
	}
	
	public void setParamIdAcesso(String paramIdAcesso) {
		this.paramIdAcesso = paramIdAcesso;
	}
	
	public String getParamIdUsuarioProcesso() {
		return paramIdUsuarioProcesso;
	}

	public void setParamIdUsuarioProcesso(String paramIdUsuarioProcesso) {
		this.paramIdUsuarioProcesso = paramIdUsuarioProcesso;
	}


	/* FIM - Get/Set */

	/* Métodos Auxiliares */

	
	/**
	 * Carregar as propriedades do arquivo de configuração da aplicação config.applet.properties.
	 * 
	 * @throws SistemaException
	 */
	private void carregarConfiguracaoLocal() throws SistemaException {		

		/* Properties */
        // getResourceAsStream returns null when the file is not on the classpath.
        // Properties.load then throws NullPointerException, which is reported as file not
        // found. The stream is closed on every path.
        try (InputStream in = this.getClass().getResourceAsStream("/config.applet.properties")) {
            Properties prop = new Properties();
            prop.load(in);
            this.properties = prop;		
		} catch (NullPointerException e) {
			Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			throw new SistemaException("Arquivo de configuração não encontrado");
		} catch (IOException e) {
			Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			throw new SistemaException("Erro ao ler o arquivo de configuração");
		}
	}
	
	/**
	 * Carrega a versão da Aplicação Cliente a partir do arquivo "build.number".
	 *  
	 * @throws SistemaException
	 */
	public void loadVersion() throws SistemaException {
	    // A missing build.number resource surfaces as NullPointerException from load, mapped
	    // to the same message as the configuration file. The stream is closed on every path.
		try (InputStream in = this.getClass().getResourceAsStream("/build.number")) {
			Properties prop = new Properties();
		    prop.load(in);
		    // Joined with a dot, e.g. app.version "2.3" and build.number "45" give "2.3.45". A
		    // missing key appears as "null".
		    this.version = prop.getProperty("app.version") + "." + prop.getProperty("build.number");
		} catch (NullPointerException e) {
			Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			throw new SistemaException("Arquivo de configuração não encontrado");
		} catch (IOException e) {
			Logger.getLogger(ConfigBean.class.getName()).log(Level.SEVERE, null, e);
			throw new SistemaException("Erro ao ler o arquivo de configuração");
		}	
	}
	
	/**
	 * Json dos parâmetros de entrada
	 * 
	 * @return String
	 */
	public String getParamsJson() {

		// Texts are escaped as JSON strings. A null field appears as the text null inside quotes,
		// and the booleans are quoted as strings.
		String txt = "{\"CpfCnpj\":\"" + StringEscapeUtils.escapeJson(paramNrCpfCnpj) + "\"," +

		"\"Sistema\":\"" + StringEscapeUtils.escapeJson(paramSistema) + "\"," +
		"\"Envelope\":\"" + StringEscapeUtils.escapeJson(paramEnvelope) + "\"," +
		"\"Ambiente\":\"" + StringEscapeUtils.escapeJson(paramAmbiente) + "\"," +
		"\"TextoDespacho\":\"" + StringEscapeUtils.escapeJson(paramTextoDespacho) + "\"," +
		"\"CodigoVerificador\":\"" + StringEscapeUtils.escapeJson(paramCodigoVerificador) + "\"," +
		"\"Interessado\":\"" + StringEscapeUtils.escapeJson(paramNrInteressado) + "\"," +
		"\"Classificacao\":\"" + paramIdClassificacao + "\"," +
		"\"CriarProcesso\":\"" + paramCriarProcesso + "\"," +
		"\"IdsTipoDocumento\":\"" + StringEscapeUtils.escapeJson(paramIdsTipoDocumento) + "\"," +
		"\"IdsTipoDocumentoObrigatorio\":\"" + StringEscapeUtils.escapeJson(paramIdsTipoDocumentoObrigatorio) + "\"," +
		"\"marcador\":\"" + StringEscapeUtils.escapeJson(paramMarcador) + "\"," +
		"\"processosMarcador\":\"" + StringEscapeUtils.escapeJson(paramProcessosMarcador) + "\"}";
		
		return txt;
	}

	@Override
	public String toString() {
		return "ConfigBean [paramNrCpfCnpj=" + paramNrCpfCnpj + ", paramSistema=" + paramSistema + ", paramEnvelope="
				+ paramEnvelope + ", paramAmbiente=" + paramAmbiente + ", paramTextoDespacho=" + paramTextoDespacho
				+ ", paramCodigoVerificador=" + paramCodigoVerificador + ", paramNrInteressado=" + paramNrInteressado
				+ ", paramIdClassificacao=" + paramIdClassificacao + ", paramCriarProcesso=" + paramCriarProcesso
				+ ", paramIdsTipoDocumento=" + paramIdsTipoDocumento + ", paramIdsTipoDocumentoObrigatorio="
				+ paramIdsTipoDocumentoObrigatorio + ", certificadoSelecionado=" + certificadoSelecionado
				+ ", dispositivo=" + dispositivo + ", tiposDocumento=" + tiposDocumento + ", tiposObrigatorio="
				+ tiposObrigatorio + ", tipoDocumentoSelecionado=" + tipoDocumentoSelecionado + ", consultaTipoDocumento="
				+ consultaTipoDocumento + ", consultaFiltroTipo=" + consultaFiltroTipo + ", version=" + version
				+ ", properties=" + properties + ", protocolo=" + protocolo + "]";
	}

	/**
	 * @return the navegadorVersion
	 */
	public String getNavegadorVersion() {
		return navegadorVersion;
	}

	/**
	 * @param navegadorVersion the navegadorVersion to set
	 */
	public void setNavegadorVersion(String navegadorVersion) {
		this.navegadorVersion = navegadorVersion;
		
	}
	
	/**
	 * Json dos tipos de documentos de saída.
	 * 
	 * @return String
	 */
	public String getTiposJson() {

		StringBuilder txt = new StringBuilder();
		txt.append("[");
		String delimiter = "";
		for (TbTipo tp : this.tiposDocumento) {
			// id is written unquoted as a number, descricao quoted. An empty list yields "[]".
			txt.append( delimiter + "{\"id\":"+ tp.getId() + ",\"descricao\":\"" + tp.getDescricaoCombo() + "\"}");
			delimiter = ",";
		}
		txt.append("]");

		return txt.toString();
	}
	
	/**
	 * Cria um envelope temporário para a criação de processo,
	 * no padrão CPF-yyyyMMddHHmmss.
	 * 
	 * @return String
	 */
	public String criarEnvelopeTemporario() {
		
		return this.getParamNrCpfCnpj() + "-" + Utils.dateToString(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
		
	}

	public String getParamEnvelopeCriarProcesso() {
		return paramEnvelopeCriarProcesso;
	}

	public boolean isParamProcuracao() {
		return this.paramProcuracao;
	}
	
	public boolean isParamMarcador() {
		// True when either the marker or the process marker holds non-blank text.
		return (((this.paramMarcador != null) && (!this.paramMarcador.trim().isEmpty())) || ((this.paramProcessosMarcador  != null) && (!this.paramProcessosMarcador.trim().isEmpty())));
	}
	
	/* FIM - Métodos Auxiliares */

	/**
	 * @return the certificados
	 */
	public List<Certificado> getCertificados() {
		return certificados;
	}

	/**
	 * @param certificados the certificados to set
	 */
	public void setCertificados(List<Certificado> certificados) {
		this.certificados = certificados;
	}

	/**
	 * Versão da Aplicação Cliente.
	 * 
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Verifica se a aplicação que enviou os parâmetros é do SIGED.
	 * 
	 * @return boolean
	 */
	public boolean isSiged() {
		// Exact, case-sensitive comparison; "siged" does not match.
		return "SIGED".equals(paramSistema);
	}
	
	
	

}
