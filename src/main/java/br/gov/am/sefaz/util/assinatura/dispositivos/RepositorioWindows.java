/*
 * Subtype for a device backed by the Windows certificate store; it adds nothing to Dispositivo.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos;

import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;

public class RepositorioWindows extends Dispositivo {

}
