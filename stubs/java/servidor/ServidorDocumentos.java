/*
 * Stand-in for the state's document server, which cannot be had here (see the README). A small
 * HTTP server that does, on its own store, what the signing service asks of the services named in
 * config.applet.properties: one store per ambiente, chosen by the first part of the path
 * (http://localhost:8089/prd/ping). Document types, groups, classifications and marcadores come
 * from stubs/dados.json.
 *
 * Start, after mvn package:
 *   java -cp "target/test-classes:target/classes:target/lib/*" servidor.ServidorDocumentos [porta] [dados.json]
 */
package servidor;

import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.model.Documento;
import br.gov.am.sefaz.assinador.dk.model.GrupoTipo;
import br.gov.am.sefaz.assinador.dk.model.RetornoDocumento;
import br.gov.am.sefaz.assinador.dk.model.RetornoProcesso;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.serializer.DateSerializer;
import br.gov.am.sefaz.assinador.dk.upload.ListFiles;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServidorDocumentos {

    public static final int PORTA = 8089;

    private static final String TIMBRE = "ESTADO DO AMAZONAS - SECRETARIA DE ESTADO DA FAZENDA";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXTO = "text/plain; charset=UTF-8";
    private static final String PDF = "application/pdf";

    /** Reads what the client sends; its dates (dd/MM/yyyy HH:mm:ss) are not needed here. */
    private static final Gson LEITOR = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
    /** Writes dates as epoch milliseconds, the form the client reads. */
    private static final Gson ESCRITOR = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (data, tipo, contexto) -> new JsonPrimitive(data.getTime()))
            .create();

    private final Dados dados;
    private final Map<String, Acervo> acervos = new HashMap<>();
    private final HttpServer servidor;

    public ServidorDocumentos(int porta, Path arquivoDados) throws IOException {
        // iText reads the certificates of a PDF signature through BouncyCastle's provider.
        Security.addProvider(new BouncyCastleProvider());
        this.dados = new Gson().fromJson(new String(Files.readAllBytes(arquivoDados), StandardCharsets.UTF_8), Dados.class);
        this.servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        this.servidor.createContext("/", this::atender);
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA;
        new ServidorDocumentos(porta, Paths.get(args.length > 1 ? args[1] : "stubs/dados.json")).iniciar();
        System.out.println("Servidor de documentos substituto em http://localhost:" + porta + "/<ambiente>/");
    }

    public void iniciar() {
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            // "", ambiente, serviço e, nos downloads de envelope, o pedido em Base64
            String[] caminho = troca.getRequestURI().getRawPath().split("/", 4);
            if (caminho.length < 3) {
                throw new Falha(404, "Serviço não informado");
            }
            Acervo acervo = acervos.computeIfAbsent(caminho[1], ambiente -> new Acervo());
            servir(troca, acervo, caminho[2], caminho.length > 3 ? caminho[3] : "", lerPedido(troca));
        } catch (Falha f) {
            responder(troca, f.status, TEXTO, f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            responder(troca, 500, TEXTO, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void servir(HttpExchange troca, Acervo acervo, String servico, String resto, UrlReq pedido) throws Exception {
        Map<String, String> p = pedido.getParams();
        switch (servico) {
            case "ping":
                texto(troca, "pong");
                break;
            case "busca-tipodocumento-geral":
                json(troca, tipos(null));
                break;
            case "busca-tipodocumento-por-sistema":
                json(troca, tipos(obrigatorio(p, "sistema")));
                break;
            case "busca-tipodocumento-por-grupo":
                json(troca, grupoTipos(dados.grupos.get(obrigatorio(p, "grupo"))));
                break;
            case "busca-tipodocumento-por-classificacao":
                json(troca, grupoTipos(dados.classificacoes.get(obrigatorio(p, "classificacao"))));
                break;
            case "busca-tipodocumento-por-ids":
                json(troca, porIds(p.get("idsTipoDocumento"), p.get("idsTipoDocumentoObrigatorio")));
                break;
            case "busca-qtd-paginas-envelope":
                json(troca, acervo.novoDocumento(obrigatorio(p, "envelope"), !"N".equals(p.get("geraPaginaInicial")),
                        !"N".equals(p.get("geraCodigoVerificador"))));
                break;
            case "busca-qtd-paginas-multimidia":
                Documento arquivo = acervo.novoDocumento(obrigatorio(p, "envelope"), true, !"N".equals(p.get("geraCodigoVerificador")));
                Documento espelho = acervo.novoDocumento(arquivo.getEnvelope(), true, true);
                espelho.setNumPaginaInicial(arquivo.getNumPaginaInicial() + 1);
                json(troca, Arrays.asList(arquivo, espelho));
                break;
            case "busca-data-atual":
                json(troca, new Date());
                break;
            case "documento-insert-upload":
                json(troca, acervo.incluir(LEITOR.fromJson(obrigatorio(p, "documento"), Documento.class),
                        JsonParser.parseString(obrigatorio(p, "assinatura")).getAsJsonObject(), arquivoEnviado(pedido)));
                break;
            case "transform-html-documento":
                String html = new String(Base64.getMimeDecoder().decode(obrigatorio(p, "texto64Html")), StandardCharsets.UTF_8);
                String texto = StringEscapeUtils.unescapeHtml4(html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", ""));
                responder(troca, 200, PDF, pdf("true".equals(p.get("timbrado")) ? TIMBRE : null, Arrays.asList(texto.split("\n"))));
                break;
            case "busca-info-codigo":
                List<Documento> achados = new ArrayList<>();
                for (String codigo : obrigatorio(p, "codigoVerificador").split("[,;]")) {
                    Documento doc = acervo.porCodigo(codigo.trim());
                    if (doc != null) {
                        achados.add(semConteudo(doc));
                    }
                }
                json(troca, achados);
                break;
            case "busca-documento-codigo":
                Documento doc = acervo.porCodigo(obrigatorio(p, "codigoVerificador"));
                if (doc == null) {
                    throw new Falha(404, "Documento não encontrado");
                }
                responder(troca, 200, "application/octet-stream", doc.getConteudo());
                break;
            case "criar-processo-dte":
            case "criar-processo-protocolo-virtual":
                json(troca, acervo.criarProcesso(LEITOR.fromJson(obrigatorio(p, "dadosProcesso"), RetornoProcesso.class)));
                break;
            case "recibo-criacao-processo":
                responder(troca, 200, PDF, acervo.recibo(obrigatorio(p, "nr_processo")));
                break;
            case "busca-marcador":
                texto(troca, marcador(p.get("marcador"), p.get("processosMarcador")));
                break;
            case "procuracao":
                texto(troca, validarProcuracao(obrigatorio(p, "message")));
                break;
            case "send-log":
                acervo.logs.add(obrigatorio(p, "msg"));
                texto(troca, "ok");
                break;
            case "envelope-size":
                texto(troca, acervo.tamanhoEnvelope(pedidoEnvelope(resto).get("envelope").getAsString()));
                break;
            case "envelope-item":
                JsonObject item = pedidoEnvelope(resto);
                responder(troca, 200, PDF, acervo.itemEnvelope(item.get("envelope").getAsString(), item.get("item").getAsInt()));
                break;
            default:
                throw new Falha(404, "Serviço desconhecido: " + servico);
        }
    }

    /** The multipart parts, read by the signing service's own upload reader. */
    private static UrlReq lerPedido(HttpExchange troca) throws Exception {
        UrlReq pedido = new UrlReq();
        String tipo = troca.getRequestHeaders().getFirst("Content-Type");
        if (tipo != null && tipo.startsWith("multipart/form-data")) {
            pedido.setLineBoundary("Content-Type: " + tipo);
            pedido.setLength(Long.parseLong(troca.getRequestHeaders().getFirst("Content-Length")));
            new ListFiles().readFiles(new DataInputStream(troca.getRequestBody()), pedido);
        }
        return pedido;
    }

    private static byte[] arquivoEnviado(UrlReq pedido) throws IOException {
        List<FileItemDTO> arquivos = pedido.getFiles();
        return arquivos.isEmpty() ? null : FileUtils.readFileToByteArray(arquivos.get(0).getFile());
    }

    private static String obrigatorio(Map<String, String> p, String nome) throws Falha {
        String valor = p.get(nome);
        if (valor == null || valor.isEmpty()) {
            throw new Falha(400, "Parâmetro " + nome + " não informado");
        }
        return valor;
    }

    private List<TbTipo> tipos(String sistema) {
        List<TbTipo> lista = new ArrayList<>();
        for (Dados.Tipo t : dados.tipos) {
            if (sistema == null || t.sistemas.contains(sistema)) {
                lista.add(new TbTipo(t.id, t.descricao));
            }
        }
        return lista;
    }

    private List<GrupoTipo> grupoTipos(List<Dados.Item> itens) {
        List<GrupoTipo> lista = new ArrayList<>();
        for (Dados.Item item : itens == null ? new ArrayList<Dados.Item>() : itens) {
            lista.add(grupoTipo(item.tipo, item.ativo, item.obrigatorio));
        }
        return lista;
    }

    /** One active type for each id named; obligatory when it is in the second list. */
    private List<GrupoTipo> porIds(String ids, String obrigatorios) {
        List<String> listaObrigatorios = Arrays.asList(String.valueOf(obrigatorios).replace(" ", "").split(","));
        List<GrupoTipo> lista = new ArrayList<>();
        for (String id : (ids + "," + obrigatorios).split(",")) {
            String valor = id.trim();
            if (valor.matches("\\d+") && lista.stream().noneMatch(g -> g.getTbTipo().getId() == Integer.parseInt(valor))) {
                GrupoTipo gt = grupoTipo(Integer.parseInt(valor), true, listaObrigatorios.contains(valor));
                if (gt.getTbTipo() != null) {
                    lista.add(gt);
                }
            }
        }
        return lista;
    }

    private GrupoTipo grupoTipo(int idTipo, boolean ativo, boolean obrigatorio) {
        TbTipo tipo = null;
        for (Dados.Tipo t : dados.tipos) {
            if (t.id == idTipo) {
                tipo = new TbTipo(t.id, t.descricao);
            }
        }
        return new GrupoTipo(null, null, tipo, ativo ? 'S' : 'N', obrigatorio ? 'S' : 'N');
    }

    private String marcador(String marcador, String processos) {
        List<String> envelopes = new ArrayList<>();
        if (marcador != null) {
            if (!dados.marcadores.containsKey(marcador)) {
                return "Marcador " + marcador + " não encontrado";
            }
            envelopes.addAll(dados.marcadores.get(marcador));
        }
        for (String processo : processos == null ? new String[0] : processos.split("[,;]")) {
            if (!processo.trim().isEmpty()) {
                envelopes.add(processo.trim());
            }
        }
        return envelopes.isEmpty() ? "Nenhum envelope para o marcador" : "true" + String.join(";", envelopes);
    }

    private static JsonObject pedidoEnvelope(String codigo64) {
        return JsonParser.parseString(new String(Base64.getDecoder().decode(codigo64), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** "ok" when the enveloped XML signature validates with the certificate in its KeyInfo. */
    private static String validarProcuracao(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            NodeList assinaturas = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (assinaturas.getLength() == 0) {
                return "Procuração sem assinatura";
            }
            DOMValidateContext contexto = new DOMValidateContext(new SeletorX509(), assinaturas.item(0));
            XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
            return assinatura.validate(contexto) ? "ok" : "Assinatura da procuração não confere";
        } catch (Exception e) {
            return "Procuração inválida: " + e.getMessage();
        }
    }

    private static boolean assinaturaPdfValida(byte[] conteudo) {
        try {
            AcroFields campos = new PdfReader(conteudo).getAcroFields();
            for (String nome : campos.getSignatureNames()) {
                if (!campos.verifySignature(nome).verify()) {
                    return false;
                }
            }
            return !campos.getSignatureNames().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] pdf(String timbre, List<String> linhas) throws DocumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, out).setPageEmpty(false);
        documento.open();
        if (timbre != null) {
            documento.add(new Paragraph(timbre, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
        }
        for (String linha : linhas) {
            documento.add(new Paragraph(linha));
        }
        documento.close();
        return out.toByteArray();
    }

    private static Documento semConteudo(Documento doc) {
        Documento copia = doc.copy();
        copia.setConteudo(null);
        return copia;
    }

    private static void json(HttpExchange troca, Object objeto) throws IOException {
        responder(troca, 200, JSON, ESCRITOR.toJson(objeto).getBytes(StandardCharsets.UTF_8));
    }

    private static void texto(HttpExchange troca, String texto) throws IOException {
        responder(troca, 200, TEXTO, texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** The documents, processes and logs of one ambiente. */
    private static class Acervo {

        private final List<Documento> documentos = new ArrayList<>();
        /** Temporary envelope to the process made from it. */
        private final Map<String, String> processos = new HashMap<>();
        private final List<String> codigos = new ArrayList<>();
        private final List<String> logs = new ArrayList<>();
        private final SecureRandom aleatorio = new SecureRandom();
        private long ultimoId = 0;

        private List<Documento> doEnvelope(String envelope) {
            List<Documento> lista = new ArrayList<>();
            for (Documento doc : documentos) {
                if (doc.getEnvelope().equals(envelope)) {
                    lista.add(doc);
                }
            }
            return lista;
        }

        private Documento porCodigo(String codigo) {
            for (Documento doc : documentos) {
                if (codigo.equals(doc.getCodigoVerificador())) {
                    return doc;
                }
            }
            return null;
        }

        private String novoCodigo() {
            String codigo;
            do {
                codigo = String.format("%04X.%04X.%04X.%04X", aleatorio.nextInt(0x10000), aleatorio.nextInt(0x10000),
                        aleatorio.nextInt(0x10000), aleatorio.nextInt(0x10000));
            } while (codigos.contains(codigo));
            codigos.add(codigo);
            return codigo;
        }

        /** The next document of the envelope: its first page, a new code, and the date now. */
        private Documento novoDocumento(String envelope, boolean geraPaginaInicial, boolean geraCodigo) {
            int paginas = 0;
            for (Documento doc : doEnvelope(envelope)) {
                paginas += doc.getQtdPaginas() == null ? 0 : doc.getQtdPaginas();
            }
            Documento doc = new Documento();
            doc.setEnvelope(envelope);
            doc.setNumPaginaInicial(geraPaginaInicial ? paginas : 0);
            doc.setCodigoVerificador(geraCodigo ? novoCodigo() : null);
            doc.setDataAssinatura(new Date());
            return doc;
        }

        private RetornoDocumento incluir(Documento doc, JsonObject assinatura, byte[] conteudo) {
            String msg = null;
            if (conteudo == null) {
                msg = "Arquivo do documento não enviado";
            } else if (doc.getFormato() == Formato.PDF && !assinaturaPdfValida(conteudo)) {
                msg = "Documento PDF sem assinatura válida";
            }
            if (msg != null) {
                return new RetornoDocumento(doc.getNomeArquivo(), doc.getTipo(), doc.getEnvelope(), doc.getCodigoVerificador(), false, msg);
            }
            Documento guardado = null;
            for (Documento existente : documentos) {
                if (doc.getIdDocumento() != null && doc.getIdDocumento().equals(existente.getIdDocumento())) {
                    guardado = existente;
                }
            }
            if (guardado == null) {
                doc.setIdDocumento(BigDecimal.valueOf(++ultimoId));
                doc.setDataInclusao(new Date());
                documentos.add(doc);
                guardado = doc;
            }
            // Uma nova versão substitui o conteúdo e a assinatura do documento guardado.
            guardado.setConteudo(conteudo);
            guardado.setAssinado("S");
            guardado.setNomeAssinatura(assinatura.has("nmResponsavel") ? assinatura.get("nmResponsavel").getAsString() : doc.getNomeAssinatura());
            if (!codigos.contains(guardado.getCodigoVerificador())) {
                codigos.add(guardado.getCodigoVerificador());
            }
            return new RetornoDocumento(guardado.getNomeArquivo(), guardado.getTipo(), guardado.getEnvelope(),
                    guardado.getCodigoVerificador(), true, "Documento incluído");
        }

        /** Moves the documents of the temporary envelope to a new process. */
        private RetornoProcesso criarProcesso(RetornoProcesso dados) {
            List<Documento> docs = dados.getEnvelopeTmp() == null ? new ArrayList<>() : doEnvelope(dados.getEnvelopeTmp());
            if (docs.isEmpty()) {
                dados.setIncluido(false);
                dados.setMsgErro("Nenhum documento no envelope " + dados.getEnvelopeTmp());
                return dados;
            }
            String processo = String.format("%06d/%d", processos.size() + 1, Calendar.getInstance().get(Calendar.YEAR));
            for (Documento doc : docs) {
                doc.setEnvelope(processo);
            }
            processos.put(dados.getEnvelopeTmp(), processo);
            dados.setNrProcesso(processo);
            dados.setIncluido(true);
            dados.setMsgErro("");
            return dados;
        }

        private byte[] recibo(String processo) throws Falha, DocumentException {
            if (!processos.containsValue(processo)) {
                throw new Falha(404, "Processo " + processo + " não encontrado");
            }
            List<String> linhas = new ArrayList<>();
            linhas.add("Recibo de criação do processo " + processo);
            for (Documento doc : doEnvelope(processo)) {
                linhas.add(doc.getCodigoVerificador() + " - " + doc.getTipo() + " - " + doc.getNomeArquivo());
            }
            return pdf(TIMBRE, linhas);
        }

        /** The PDFs of the envelope, or of the process made from it. */
        private List<Documento> pdfsDoEnvelope(String envelope) {
            List<Documento> pdfs = new ArrayList<>();
            for (Documento doc : doEnvelope(processos.getOrDefault(envelope, envelope))) {
                if (doc.getFormato() == Formato.PDF) {
                    pdfs.add(doc);
                }
            }
            return pdfs;
        }

        private String tamanhoEnvelope(String envelope) {
            List<Documento> pdfs = pdfsDoEnvelope(envelope);
            if (pdfs.isEmpty()) {
                return "-1\nEnvelope " + envelope + " não encontrado";
            }
            long total = 0;
            for (Documento doc : pdfs) {
                total += doc.getConteudo().length;
            }
            String processo = processos.getOrDefault(envelope, "");
            return total + "\n" + pdfs.size() + "\n" + processo + "\n" + (processo.isEmpty() ? envelope : processo);
        }

        private byte[] itemEnvelope(String envelope, int item) throws Falha {
            List<Documento> pdfs = pdfsDoEnvelope(envelope);
            if (item < 1 || item > pdfs.size()) {
                throw new Falha(404, "Item " + item + " não existe no envelope " + envelope);
            }
            return pdfs.get(item - 1).getConteudo();
        }
    }

    /** Takes the key of the first certificate of the signature's KeyInfo. */
    private static class SeletorX509 extends KeySelector {

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            for (Object item : keyInfo == null ? new ArrayList<>() : keyInfo.getContent()) {
                if (item instanceof X509Data) {
                    for (Object dado : ((X509Data) item).getContent()) {
                        if (dado instanceof X509Certificate) {
                            PublicKey chave = ((X509Certificate) dado).getPublicKey();
                            return () -> chave;
                        }
                    }
                }
            }
            throw new KeySelectorException("Certificado não encontrado no KeyInfo");
        }
    }

    /** The contents of dados.json. */
    private static class Dados {
        private List<Tipo> tipos;
        private Map<String, List<Item>> grupos;
        private Map<String, List<Item>> classificacoes;
        private Map<String, List<String>> marcadores;

        private static class Tipo {
            private int id;
            private String descricao;
            private List<String> sistemas;
        }

        private static class Item {
            private int tipo;
            private boolean obrigatorio;
            private boolean ativo;
        }
    }

    /** An error answer, with its HTTP status. */
    private static class Falha extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        Falha(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }
}
