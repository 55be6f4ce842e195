/*
 * Checks how ConfigBean turns a flat map of request parameters into settings: which document-type
 * query mode wins, how values are decoded or treated as absent, when process creation is switched
 * on, how the code suffix picks the format, and how service URLs are built from the ambiente. Each
 * test builds fresh beans through the config helper, so no state carries between cases.
 */
package br.gov.am.sefaz.assinador.dk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.enums.Ambiente;
import br.gov.am.sefaz.assinador.dk.enums.ConsultaTipoDocumento;
import br.gov.am.sefaz.assinador.dk.exception.PropriedadeNaoEncontradaException;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigBeanTest {

    /**
     * Takes names and values in alternating order, so config("a", "1", "b", "2") maps a to 1 and b
     * to 2. An odd count throws ArrayIndexOutOfBoundsException at the last name, and a repeated
     * name keeps its later value because HashMap.put replaces the earlier one.
     */
    private static ConfigBean config(String... pares) throws Exception {
        Map<String, String> mapa = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            mapa.put(pares[i], pares[i + 1]);
        }
        return new ConfigBean(mapa);
    }

    @Test
    public void modoDeConsultaDosTiposSegueOUltimoFiltroInformado() throws Exception {
        ConfigBean cfg = config("sistema", "SIGED");
        assertEquals(ConsultaTipoDocumento.POR_SISTEMA, cfg.getConsultaTipoDocumento());
        assertEquals("SIGED", cfg.getConsultaFiltroTipo());

        // Adding ids_tipo_documento switches to POR_IDS even though sistema is still present, and
        // the obligatory-ids parameter comes back as an empty string, not null.
        cfg = config("sistema", "SIGED", "ids_tipo_documento", "1,2");
        assertEquals(ConsultaTipoDocumento.POR_IDS, cfg.getConsultaTipoDocumento());
        assertEquals("", cfg.getParamIdsTipoDocumentoObrigatorio());

        // grupotipo outranks both sistema and ids_tipo_documento, and its value becomes the
        // filter.
        cfg = config("sistema", "SIGED", "ids_tipo_documento", "1,2", "grupotipo", "10");
        assertEquals(ConsultaTipoDocumento.POR_GRUPO, cfg.getConsultaTipoDocumento());
        assertEquals("10", cfg.getConsultaFiltroTipo());

        // classificacao outranks grupotipo and grupo, and its value is also parsed into the Long
        // 15.
        cfg = config("grupotipo", "10", "grupo", "7", "classificacao", "15");
        assertEquals(ConsultaTipoDocumento.POR_CLASSIFICACAO, cfg.getConsultaTipoDocumento());
        assertEquals("15", cfg.getConsultaFiltroTipo());
        assertEquals(Long.valueOf(15), cfg.getParamIdClassificacao());

        // A non-numeric grupo raises no exception, and the mode stays POR_GRUPO.
        cfg = config("grupotipo", "10", "grupo", "sete");
        assertEquals(ConsultaTipoDocumento.POR_GRUPO, cfg.getConsultaTipoDocumento());
    }

    @Test
    public void valoresSaoDecodificadosMenosOTextoEVaziosSaoAusentes() throws Exception {
        // envelope is URL-decoded (%2F becomes a slash, plus becomes a space), while texto keeps
        // its plus signs unchanged. "undefined" and " null " both read as absent, and ambiente is
        // lower-cased.
        ConfigBean cfg = config("envelope", "01.01%2F2026+A", "texto", "PGI+PC9i", "marcador", "undefined", "ambiente", "PRD",
                "interessado", " null ", "paginar_documento", "FALSE");
        assertEquals("01.01/2026 A", cfg.getParamEnvelope());
        assertEquals("PGI+PC9i", cfg.getParamTextoDespacho());
        assertNull(cfg.getParamMarcador());
        assertNull(cfg.getParamNrInteressado());
        assertEquals("prd", cfg.getParamAmbiente());
        // The flag is not read as a number: "FALSE" gives false, while "0" gives true.
        assertFalse(cfg.getParamPaginarDocumento());
        assertTrue(config("paginar_documento", "0").getParamPaginarDocumento());
    }

    @Test
    public void parametrosDoRelatorioDeErroSaoJsonValido() throws Exception {
        // A marcador containing double quotes must still produce JSON that Gson can parse, and the
        // value must come back unchanged after parsing.
        JsonObject json = JsonParser.parseString(config("marcador", "Pagamentos \"urgentes\"").getParamsJson()).getAsJsonObject();
        assertEquals("Pagamentos \"urgentes\"", json.get("marcador").getAsString());
    }

    @Test
    public void interessadoLevaACriacaoDeProcessoEmEnvelopeTemporario() throws Exception {
        // An interessado turns on process creation, and a code ending in DTE picks that kind of
        // process. The given envelope moves to getParamEnvelopeCriarProcesso, and a new envelope
        // is named from the usuario, a hyphen and 14 digits.
        ConfigBean cfg = config("usuario", "12345678909", "envelope", "ORIGINAL", "interessado", "98765432100", "code",
                "br/gov/CartorioAppletDTE");
        assertTrue(cfg.isParamCriarProcesso());
        assertTrue(cfg.isParamCriarProcessoDte());
        assertFalse(cfg.isParamCriarProcessoProtocoloVirtual());
        assertEquals("ORIGINAL", cfg.getParamEnvelopeCriarProcesso());
        assertTrue(cfg.getParamEnvelope(), cfg.getParamEnvelope().matches("12345678909-\\d{14}"));

        // The protocolo-virtual kind needs an interessado: the same code without one leaves that
        // flag off.
        cfg = config("usuario", "1", "interessado", "2", "code", "CartorioAppletProtocoloVirtual");
        assertTrue(cfg.isParamCriarProcessoProtocoloVirtual());
        assertFalse(config("code", "CartorioAppletProtocoloVirtual").isParamCriarProcessoProtocoloVirtual());
    }

    @Test
    public void sufixoDoCodeEscolheProcuracaoXmlOuTextoAssinado() throws Exception {
        ConfigBean xml = config("code", "CartorioAppletXml");
        assertTrue(xml.isParamProcuracao());
        assertEquals(Formato.XML, xml.getParamFormato());

        // The Txt suffix still matches after a prefix such as "x.". It gives TXT and no
        // procuração, and it replaces the sistema and grupotipo filters with the fixed id list
        // "292".
        ConfigBean txt = config("sistema", "SIGED", "grupotipo", "10", "code", "x.CartorioAppletTxt");
        assertFalse(txt.isParamProcuracao());
        assertEquals(Formato.TXT, txt.getParamFormato());
        assertEquals(ConsultaTipoDocumento.POR_IDS, txt.getConsultaTipoDocumento());
        assertEquals("292", txt.getParamIdsTipoDocumento());

        // A code with no recognised suffix gives PDF.
        assertEquals(Formato.PDF, config("code", "CartorioApplet").getParamFormato());
    }

    @Test
    public void enderecosVemDoAmbiente() throws Exception {
        // A URL is localhost:8089, then the ambiente as the first path segment, then the service
        // name; with no ambiente, prd is used. hom has no connection certificate.
        ConfigBean cfg = config("ambiente", "hom");
        assertEquals("http://localhost:8089/hom/ping", cfg.getUrl("ping"));
        assertEquals("http://localhost:8089/prd/send-log", config().getUrlHttp("send-log"));
        assertNull(cfg.getCertificadoConexaoServidor());

        ConfigBean prd = config("ambiente", "prd");
        // With the fourth argument false, the URL gets a first segment other than prd; with true,
        // it stays under prd. An explicit Ambiente argument (DSV below) overrides the bean's own.
        assertEquals("http://localhost:8089/prodam/documento-insert-upload",
                prd.getUrlDestino("documento-insert-upload", "01.01.013102.000001/2026", "SIGED", false, null));
        assertEquals("http://localhost:8089/prd/documento-insert-upload",
                prd.getUrlDestino("documento-insert-upload", "01.01.013102.000001/2026", "SIGED", true, null));
        assertEquals("http://localhost:8089/dsv/busca-data-atual", prd.getUrlDestino("busca-data-atual", null, null, false, Ambiente.DSV));
        // An unknown service name must throw PropriedadeNaoEncontradaException with the name in
        // its message; reaching the AssertionError means the name was accepted.
        try {
            prd.getUrl("inexistente");
            throw new AssertionError("propriedade inexistente aceita");
        } catch (PropriedadeNaoEncontradaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("inexistente"));
        }
    }
}
