/*
 * Lists file formats by their upper-case sigla and groups them into image, video and CAD sets that
 * decide what accept and sePodeAssinar allow. findByExtensao maps an extension to a constant, and
 * the getSomente and getMultiTipoAssinatura methods build a new list on each call.
 */
package br.gov.am.sefaz.util.assinatura.enums;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum Formato {
    PDF("PDF"), DOC("DOC"), TXT("TXT"), XML("XML"), XLS("XLS"), JPG("JPG"), PNG("PNG"), AVI("AVI"), MP4("MP4"), MOV("MOV"), MP3("MP3"), DWG("DWG");
    
    private String sigla;
    
    private static final Set<Formato> IMAGEFILE_FORMATO = EnumSet.of(JPG, PNG);
    private static final Set<Formato> VIDEOFILE_FORMATO = EnumSet.of(AVI, MP4, MOV, MP3);
    private static final Set<Formato> CADFILE_FORMATO = EnumSet.of(DWG);
    
    private Formato(String sigla) {
	this.sigla = sigla;
    }

    public String getSigla() {
        return sigla;
    }
    
    /**
     * Matches case-insensitively against the image, video and CAD sets only, so "pdf" or "txt"
     * gives false and "mp4" gives true. formato must not be null.
     */
    public static boolean accept(String formato) {
	boolean isAccepted = Boolean.FALSE;
	for (Formato f : IMAGEFILE_FORMATO) {
	    if (formato.equalsIgnoreCase(f.getSigla())) {
		isAccepted = Boolean.TRUE;
		break;
	    }
	}
	if(!isAccepted) {
    	    for (Formato f : VIDEOFILE_FORMATO) {
    		if (formato.equalsIgnoreCase(f.getSigla())) {
    		    isAccepted = Boolean.TRUE;
    		    break;
    		}
    	    }
	}
	if(!isAccepted) {
    	    for (Formato f : CADFILE_FORMATO) {
    		if (formato.equalsIgnoreCase(f.getSigla())) {
    		    isAccepted = Boolean.TRUE;
    		    break;
    		}
    	    }
	}
	return isAccepted;
    }

    /**
     * "jpeg" is mapped to JPG before the loop because no sigla spells it. Otherwise the first
     * case-insensitive match on sigla is returned, so "Png" gives PNG and an unknown extension
     * gives null.
     */
    public static Formato findByExtensao(String extensao) {
	if (extensao.equalsIgnoreCase("jpeg"))
	    return JPG;

        for (Formato f : Formato.values()) {
	    if (extensao.equalsIgnoreCase(f.sigla))
                return f;
        }
        return null;
    }
    
    /**
     * Compares siglas against the video set, so AVI, MP4, MOV and MP3 return true.
     */
    public boolean isFormatoVideo() {
	for (Formato f : VIDEOFILE_FORMATO) {
	    if (f.sigla.equals(this.sigla)) {
		return Boolean.TRUE;
	    }
	}
	return Boolean.FALSE;
    }
    
    /**
     * True for PDF and for the image, video and CAD formats, and false for DOC, TXT, XML and XLS.
     */
    public boolean sePodeAssinar() {
	for (Formato f : getMultiTipoAssinatura()) {
	    if(this == f) {
		return true;
	    }
	}
	return false;
    }
    
    public static List<Formato> getSomentePdf(){
	List<Formato> formatos = new ArrayList<>();
	formatos.add(PDF);
	return formatos;
    }
    
    /**
     * The order is PDF, then each set in declaration order as EnumSet iterates: PDF, JPG, PNG,
     * AVI, MP4, MOV, MP3, DWG.
     */
    public static List<Formato> getMultiTipoAssinatura() {
	List<Formato> formatos = new ArrayList<>();
	formatos.add(PDF);
	formatos.addAll(IMAGEFILE_FORMATO);
	formatos.addAll(VIDEOFILE_FORMATO);
	formatos.addAll(CADFILE_FORMATO);
	return formatos;
    }
    
    public static List<Formato> getSomenteTxt(){
	List<Formato> formatos = new ArrayList<>();
	formatos.add(TXT);
	return formatos;
    }

    public static List<Formato> getSomenteXml(){
	List<Formato> formatos = new ArrayList<>();
	formatos.add(XML);
	return formatos;
    }
}
