/*
 * Builds a menu inside a MyJDialog. set lays out one button for each entry whose ex flag is false,
 * a header with the title and an optional icon, and an OK button. Go then shows the dialog modally
 * and blocks until it is hidden. Each menu button opens the dialog at the same index in the array
 * passed to set, placed beside the menu at the button's height. set must run before Go, because it
 * fills the dialog and resets rcflag.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

class MyMenuDialog {
  TRAD env;
  MyJDialog dg;
  /**
   * Result read by Go: set makes it 1 and only the OK button sets it to 0, so closing the dialog
   * any other way yields 1.
   */
  int rcflag;
  JPanel headerPanel;
  JPanel contentPanel;
  Dimension buttonSize;
  Font font;
  JFrame parent;
  MyJDialog[] levelsDialogs;
  String title;
  ImageIcon icon;

  MyMenuDialog(JFrame parent, TRAD env, String title, Font font, ImageIcon icon) {
    this.parent = parent;
    this.env = env;
    this.font = font;
    this.title = title;
    this.icon = icon;
    // Buttons are 14 font sizes wide and 2 high, so an effectiveFontSize of 12 gives 168 by 24
    // pixels.
    buttonSize = new Dimension(env.effectiveFontSize * 14, env.effectiveFontSize * 2);
    dg = new MyJDialog(parent, env);
  }

  /**
   * Leaves icon null, so set adds no icon panel to the header.
   */
  MyMenuDialog(JFrame p, TRAD env, String title, Font f) {
    if (env.debug > 1)
      System.out.println("\tMyMenuDialog()");
    this.parent = p;
    this.env = env;
    this.font = f;
    this.title = title;
    buttonSize = new Dimension(env.effectiveFontSize * 14, env.effectiveFontSize * 2);
    dg = new MyJDialog(parent, env);
  }

  MyJDialog getDialog() {
    return dg;
  }

  int Go() {
    if (env.debug > 2)
      System.out.println("\t\tGo()");
    // setVisible on an application-modal dialog blocks until the dialog is hidden, so rcflag is
    // read only after the user has closed it.
    dg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dg.setVisible(true);
    return rcflag;
  }

  void setLocation(int x, int y) {
    dg.setLocation(x, y);
  }


  void set(String list[], Color color[], MyJDialog dgArray[], boolean[] ex) {
    levelsDialogs = dgArray;
    JPanel panelc = new JPanel();
    panelc.setLayout(new GridBagLayout());
    panelc.setBackground(env.bgcolor2);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    // ex drives the loop, so list and color need at least ex.length entries. Skipped entries get
    // no row, but each button keeps its original index i, which the listener uses to pick
    // levelsDialogs[i].
    for (int i = 0; i < ex.length; i++)
      if (!ex[i]) {
        panelc.add(makeButton(color[i], list[i], buttonSize, i), gbc);
        gbc.gridy++;
      }
    panelc.setBackground(env.bgcolor2);
    JScrollPane spane = new JScrollPane(panelc);
    spane.setBorder(new LineBorder(Color.lightGray, 2));

    headerPanel = dg.getHeaderPanel();

    JPanel header= new JPanel();
    header.setBackground(env.bgcolor);
    header.add(new JLabel(title));
    headerPanel.add(header, BorderLayout.CENTER);

    if (icon != null) {
      JPanel iconPanel= new JPanel();
      iconPanel.setBackground(env.bgcolor);
      iconPanel.add(new JLabel(icon));
      headerPanel.add(iconPanel, BorderLayout.WEST);
    }

    contentPanel = dg.getContentPanel();
    contentPanel.add(headerPanel, BorderLayout.NORTH);
    contentPanel.add(spane, BorderLayout.CENTER);

    JPanel bpanelc = new JPanel();
    bpanelc.setLayout(new GridBagLayout());
    JButton button = new JButton("OK");
    button.setFont(new Font(env.getMenuFontName(), Font.BOLD, env.effectiveFontSize - 1));
    // Reset before showing, so a 0 left by an earlier OK does not carry over.
    rcflag = 1;
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rcflag = 0;
        dg.setVisible(false);
      }
    });
    bpanelc.setBackground(env.bgcolor);
    bpanelc.setOpaque(true);
    GridBagConstraints gbcb = new GridBagConstraints();
    gbcb.gridx = 1;
    bpanelc.add(button, gbcb);
    bpanelc.setBorder(new LineBorder(Color.lightGray));
    contentPanel.add(bpanelc, BorderLayout.SOUTH);
    dg.add(contentPanel);
    dg.pack();
  }

  public JButton makeButton(Color color, String imageName, Dimension size, int index) {
    ButtonActionListener buttonListener = new ButtonActionListener();
    JButton button = new JButton(imageName);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setFont(font);
    button.setForeground(color);
    button.setBackground(env.bgcolor2);
    button.setBorderPainted(false);
    button.setPreferredSize(size);
    button.setActionCommand(String.valueOf(index));
    button.addActionListener(buttonListener);
    return button;
  }

  class ButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      int i = Integer.parseInt(e.getActionCommand());
      // Places the submenu against the menu's right edge, roughly level with the clicked button: y
      // adds the header height and the button's y inside the scrolled panel, less half a font
      // size. With the menu at (100, 50), 200 wide, a 30-pixel header, a button at y 40 and font
      // size 12, the submenu goes to (300, 114).
      levelsDialogs[i].setLocation(dg.getX() + dg.getWidth(), dg.getY() + headerPanel.getHeight() + ((JButton) e.getSource()).getY() - env.effectiveFontSize/2);
      // Excluding the submenu from application modality keeps it usable while the modal menu is
      // open.
      levelsDialogs[i].setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
      levelsDialogs[i].setVisible(true);
    }
  }
}
