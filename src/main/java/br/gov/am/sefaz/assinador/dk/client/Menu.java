/*
 * Puts an icon with a pop-up menu in the system tray. The menu holds a fixed status label, a log
 * viewer, commands to start and stop the signer run as external processes, and an exit item. If
 * the tray is unsupported, a dialog is shown and a SistemaException is thrown, which the final
 * catch only logs. main returns once the icon is added. From then on the program runs through the
 * menu listeners until "Sair" calls System.exit.
 */
package br.gov.am.sefaz.assinador.dk.client;

import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.log.Log;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JOptionPane;

public class Menu {
	public static void main(String[] args) {
		
			try {
				
				if (!SystemTray.isSupported()) {
					String msg = "recurso ainda n\u00e3o est\u00e1 dispon\u00edvel para o seu sistema";
					JOptionPane.showMessageDialog(null, msg);
		            // Throwing here jumps to the catch at the end, so none of the menu is built.
		            throw new SistemaException(msg);
		        }
				// Obtém um SystemTray
		        SystemTray tray = SystemTray.getSystemTray();
		        
		     // Cria uma imagem
		        final Image image = Toolkit.getDefaultToolkit().getImage(Menu.class.getResource("/signature.png"));
		        
		        // Every handler is empty, so registering this listener changes no behaviour.
		        MouseListener mouseListener = new MouseListener() {
		 
		            public void mouseClicked(MouseEvent e) {
		            }
		 
		            public void mouseEntered(MouseEvent e) {
		            }
		 
		            public void mouseExited(MouseEvent e) {
		            }
		 
		            public void mousePressed(MouseEvent e) {
		            }
		 
		            public void mouseReleased(MouseEvent e) {
		            }
		        };
		        
		        ActionListener exitListener = new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	Log.salvar("Fechando Menu...");
		            	// Ends the whole JVM, which also removes the tray icon.
		            	System.exit(0);
		            }
		        };
		        
		        
		        // Cria um pop-up menu components
		        final PopupMenu popup = new PopupMenu("Menu de Op\ufffd\ufffdes");
		        
		        // Has no listener, so it only shows this fixed label.
		        MenuItem itemStatus = new MenuItem("Parado");                

		        MenuItem itemLog = new MenuItem("Log");   
		        MenuItem btnSair = new MenuItem("Sair");        
		        
		        //Add components to popup menu
		        
		        itemLog.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							 // LOG_DIR and FILENAME are joined with nothing between them and the
							 // whole path is wrapped in quotes. An IOException, such as the
							 // program failing to start, is only logged.
							 Runtime.getRuntime().exec( new StringBuilder("notepad.exe \"")
								.append(Constante.LOG_DIR)
								.append(Constante.FILENAME)
								.append("\"").toString() );
						} catch (IOException e1) {
							Log.erro(e1);
						}
						
					}
				});
		        btnSair.addActionListener(exitListener);
		        popup.add(itemStatus);                
		        popup.add(itemLog);   
		        
		        popup.addSeparator();

		        MenuItem chkStart = new MenuItem("Iniciar Assinador");      
		        popup.add(chkStart);      
		        chkStart.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							Log.salvar("Inciando servi\u00e7o....");
							 // Starts the installed AssinadorDesktop service; stopping uses the same
							 // service name.
							 String[] command = Constante.START_BAT.split(" ");
				            Runtime.getRuntime().exec(command);
						} catch (Exception e1) {
							e1.printStackTrace();
							Log.erro(e1);
						}
					}
				});
		        
		        MenuItem chkStop = new MenuItem("Parar Assinador");    
		        popup.add(chkStop);      
		        chkStop.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							Log.salvar("Finalizando servi\u00e7o....");
							 // Same split as the start command. Here failures are only logged,
							 // with no stack trace printed.
							 Runtime.getRuntime().exec(Constante.STOP_BAT.split(" "));
							
						} catch (Exception e1) {
							Log.erro(e1);
						}
					}
				});
		        popup.addSeparator();
		        popup.add(btnSair);   
		        
		        // Constrói TrayIcon
		        final TrayIcon trayIcon = new TrayIcon(image, "Assinador Desktop", popup);
		 
		 
		        // define método do listener para um ActionListener
		        ActionListener actionListener = new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		                // Runs when the platform fires the icon's action event and shows an
		                // information balloon.
		                trayIcon.displayMessage("Action Event", 
		                        "Um Evento foi disparado", 
		                        TrayIcon.MessageType.INFO);
		            }
		        };
		 
		        // Scales the image to whatever icon size the tray uses.
		        trayIcon.setImageAutoSize(true);
		        // seta ActionListener
		        trayIcon.addActionListener(actionListener);
		 
		        // seta MouseListener
		        trayIcon.addMouseListener(mouseListener);                          
		        
		         
		        // adiciona trayIcon para tray
		        tray.add(trayIcon);
		 
			} catch (AWTException | SistemaException e) {
				// Also reached when tray.add throws AWTException, in which case the program keeps
				// running without an icon.
				Log.erro(e);
				Log.salvar("Erro: TrayIcon n\ufffdo sera adicionado.");
			}
	}

}
