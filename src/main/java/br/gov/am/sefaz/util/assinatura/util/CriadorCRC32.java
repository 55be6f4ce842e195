package br.gov.am.sefaz.util.assinatura.util;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

public class CriadorCRC32 {

    /**
     * Texto concatenado à entrada do CRC32.
     *
     */
    public static final String TEXTO_ENCRIPTAR = "AM@S!G3D_Tr@m!t";

    /**
     * Método com a finalidade de gerar o assinador CRC32.
     *
     * @param cdVerificador Código Verificador do documento.
     * @param dtAssinatura Data da Assinatura.
     * @return Código CRC32 do documento.
     */
    public static String calcular(String cdVerificador, Date dtAssinatura) {

        // Validando dados passados como parâmetro, e caso algum esteja null
        // ou vazio, será retornando um crc32 null.
        if (cdVerificador == null || cdVerificador.trim().equals("") || dtAssinatura == null) {
            return null;
        }

        String DATE_FORMAT = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String dtFormatada = sdf.format(dtAssinatura);
        String txEntrada = cdVerificador + "." + dtFormatada + TEXTO_ENCRIPTAR;

        CRC32 crc = new CRC32();
        crc.update(txEntrada.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue()).toUpperCase();

    }

    public static void main(String[] args) throws ParseException {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        System.out.println(CriadorCRC32.calcular("5561.31DD.2712.7CD9", formato.parse("13/09/2024 11:08:26")));
        System.out.println(CriadorCRC32.calcular("5561.31DD.2712.7CD9", formato.parse("13/09/2024 11:08:54")));
        System.out.println(CriadorCRC32.calcular("5561.31DD.2712.7CD9", formato.parse("13/09/2024 11:08:48")));
        System.out.println(CriadorCRC32.calcular(" ", formato.parse("13/09/2024 11:08:48")));
        System.out.println(CriadorCRC32.calcular("", formato.parse("13/09/2024 11:08:48")));
        System.out.println(CriadorCRC32.calcular(null, formato.parse("13/09/2024 11:08:48")));
        System.out.println(CriadorCRC32.calcular(null, null));
        System.out.println(CriadorCRC32.calcular("", null));

    }

}
