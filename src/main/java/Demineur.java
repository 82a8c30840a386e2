/*
 * Runs a Minesweeper game in a Swing window. The constructor builds a grid of buttons, longueur
 * columns by hauteur rows, numbered row by row, and addBomb scatters nbBomb distinct mines. Every
 * cell click goes through actionPerformed, which counts adjacent mines with countVal and shows the
 * count through setIcon. For a count of zero it calls revealSide, whose doClick calls re-enter
 * actionPerformed to spread the reveal. These calls share placeBomb, revealed, revealRestant and
 * isLose; a bomb click calls gameOver, and the three level buttons replace the window with a new
 * game.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Demineur extends JFrame implements ActionListener,MouseListener {

    
    /**
     * longueur is the column count and hauteur the row count; a cell's position is
     * row*longueur+col, so with longueur 10 position 23 is row 2, column 3.
     */
    private int longueur, hauteur,nbCases;
    /**
     * Indexed by cell position, so btn.indexOf maps a clicked button back to its position.
     */
    private ArrayList<JButton> btn;
    /**
     * Parallel to btn: true once actionPerformed has revealed that safe cell.
     */
    private boolean[] revealed;
    /**
     * Replaced by the constructor argument.
     */
    private int nbBomb=10;
    /**
     * Distinct bomb positions filled by addBomb; contains scans the list, so each lookup costs up
     * to nbBomb comparisons.
     */
    private ArrayList<Integer> placeBomb;
    /**
     * Safe cells still hidden; starts at nbCases-nbBomb, e.g. 100-15=85 for the game Main starts.
     */
    private int revealRestant;
    private JButton[] level;
    /**
     * Set by gameOver; stops further reveals and a second game over.
     */
    private boolean isLose=false;

    /**
     * Takes the bomb count first, then rows, then columns, so the Moyen call (40,15,17) gives 15
     * rows of 17 cells: 255 cells, 215 of them safe.
     */
    Demineur(int bombs,int haut, int lon){
        setTitle("Démineur");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        nbBomb=bombs;
        longueur=lon;
        hauteur=haut;
        nbCases=longueur*hauteur;

        JPanel contentPanel=new JPanel(new BorderLayout());

        // GridLayout takes rows then columns and fills left to right, top to bottom, which fixes
        // the position numbering that countVal and revealSide rely on.
        JPanel grille=new JPanel(new GridLayout(hauteur,longueur));
        JPanel topPanel=new JPanel(new FlowLayout());
        level=new JButton[3];
        level[0]=new JButton("Facile");
        level[1]=new JButton("Moyen");
        level[2]=new JButton("Difficile");
        for(int i=0;i<level.length;i++){
            level[i].setPreferredSize(new Dimension(100,30));
            level[i].setBackground(new Color(250,250,250));
            // Level buttons share this listener with the cells; actionPerformed tells them apart
            // by event source.
            level[i].addActionListener(this);
            topPanel.add(level[i]);
        }
        add(contentPanel);
        contentPanel.add(grille,BorderLayout.CENTER);
        contentPanel.add(topPanel,BorderLayout.NORTH);
        btn = new ArrayList<JButton>();
        revealed=new boolean[longueur*hauteur];
        revealRestant=(longueur*hauteur)-nbBomb;
        Color couleurBouton=new Color(250,250,250);
        // Each cell gets both listeners: left clicks arrive as actions, right clicks reach
        // mouseReleased for flags.
        for(int i=0;i<(nbCases);i++){
            btn.add(new JButton());
            btn.get(i).setPreferredSize(new Dimension(40,40));
          btn.get(i).setBackground(couleurBouton);
            btn.get(i).addActionListener(this);
            btn.get(i).addMouseListener(this);
            grille.add(btn.get(i));
        }
        // placeBomb must be filled before the first click, since actionPerformed and countVal read
        // it.
        addBomb();
        // Sizes the frame from the 40x40 preferred size of each cell and the level bar.
        pack();  
    }
    
    /**
     * Draws random positions until nbBomb distinct ones are found; a duplicate draw undoes the
     * loop step with i-- and retries, so the loop only ends when nbBomb is at most nbCases.
     */
    public void addBomb(){
        placeBomb=new ArrayList<Integer>(nbCases);
        for(int i=0;i<nbBomb;i++){
            // Math.random is below 1, so the truncating cast yields 0 to nbCases-1.
            int val =(int) (Math.random()*nbCases); //valeur entre 0 et nbCases
            // Every draw is printed, duplicates included.
            System.out.println(val);
            if(placeBomb.contains(val)){ // 2 bombes pas au même endroit
                i--;
            }else{
                placeBomb.add(val);
            }
        }
        System.out.println(placeBomb.toString());
    }

    /**
     * Counts mines among the up to eight neighbours of pos, choosing which neighbours to test by
     * the border the cell touches so that none falls off the grid or wraps onto another row.
     */
    public int countVal(int pos){
        int val=0;
        // Corners are tested before edges because each corner also matches an edge test, e.g.
        // position 0 satisfies pos%longueur==0.
        if(pos==0){ //Cas particulaire coin haut gauche
            if(placeBomb.contains(pos+1)) val++;
            if(placeBomb.contains(pos+longueur)) val++;
            if(placeBomb.contains(pos+longueur+1)) val++;
            return val;
        }
        if(pos == longueur-1){ //Cas particulaire coin haut droit
            if(placeBomb.contains(pos-1)) val++;
            if(placeBomb.contains(pos+longueur)) val++;
            if(placeBomb.contains(pos+longueur-1)) val++;
            return val;
        }
        if(pos == (longueur*hauteur)-longueur){ //coin bas gauche
            if(placeBomb.contains(pos+1)) val++;
            if(placeBomb.contains(pos-longueur)) val++;
            if(placeBomb.contains(pos-longueur+1)) val++;
            return val;
        }
        if(pos == (longueur*hauteur)-1){ //coin bas droit
            if(placeBomb.contains(pos-1)) val++;
            if(placeBomb.contains(pos-longueur)) val++;
            if(placeBomb.contains(pos-longueur-1)) val++;
            return val;
        }
        // pos>0 and the earlier return for longueur-1 leave only the inner cells of the top row.
        if(pos < longueur && pos>0){ //top bord
            if(placeBomb.contains(pos-1)) val++;
            if(placeBomb.contains(pos+1)) val++;
            if(placeBomb.contains(pos+longueur-1)) val++;
            if(placeBomb.contains(pos+longueur)) val++;
            if(placeBomb.contains(pos+longueur+1)) val++;
            return val;
        }
        // The first cells of row 0 and of the last row returned above; pos-1 is skipped since it
        // would be the last cell of the previous row.
        if(pos%longueur==0){ //bord gauche
            if(placeBomb.contains(pos-longueur)) val++;
            if(placeBomb.contains(pos+1)) val++;
            if(placeBomb.contains(pos-longueur+1)) val++;
            if(placeBomb.contains(pos+longueur)) val++;
            if(placeBomb.contains(pos+longueur+1)) val++;
            return val;
        }
        // Bottom row without its two corners.
        if(pos> (longueur*hauteur)-longueur && pos<(longueur*hauteur)){ //bas bord
            if(placeBomb.contains(pos-longueur)) val++;
            if(placeBomb.contains(pos+1)) val++;
            if(placeBomb.contains(pos-longueur+1)) val++;
            if(placeBomb.contains(pos-longueur-1)) val++;
            if(placeBomb.contains(pos-1)) val++;
            return val;
        }
        // Right column: pos+1 would be the first cell of the next row, so it is skipped.
        if(pos%longueur==longueur-1){ //bord droit
            if(placeBomb.contains(pos-longueur)) val++;
            if(placeBomb.contains(pos-1)) val++;
            if(placeBomb.contains(pos-longueur-1)) val++;
            if(placeBomb.contains(pos+longueur-1)) val++;
            if(placeBomb.contains(pos+longueur)) val++;
            return val;
        } 
        // Inner cell: all eight neighbours, e.g. with longueur 10 position 23 checks 12, 13, 14,
        // 22, 24, 32, 33 and 34.
        if(placeBomb.contains(pos-longueur)) val++;
        if(placeBomb.contains(pos-longueur-1)) val++;
        if(placeBomb.contains(pos-longueur+1)) val++;
        if(placeBomb.contains(pos-1)) val++;
        if(placeBomb.contains(pos+1)) val++;
        if(placeBomb.contains(pos+longueur-1)) val++;
        if(placeBomb.contains(pos+longueur+1)) val++;
        if(placeBomb.contains(pos+longueur)) val++;
        return val;
    }

    /**
     * val is a neighbour count from 0 to 8, matching an image under /img/val. Disabling stops
     * further clicks; the disabled icon is set too, because Swing otherwise shows a greyed copy of
     * the normal icon on a disabled button.
     */
    public void setIcon(int val, int pos){
        btn.get(pos).setEnabled(false);
        btn.get(pos).setDisabledIcon(new ImageIcon(getClass().getResource("/img/val/" + val + ".png")));
        btn.get(pos).setIcon(new ImageIcon(getClass().getResource("/img/val/" + val + ".png")));
    }

    /**
     * Spreads a reveal from a cell with no adjacent mines: returns at once for a non-zero count,
     * otherwise clicks every in-grid neighbour with doClick. No neighbour can hold a bomb here, so
     * each click enters actionPerformed, which reveals the cell, decrements revealRestant and
     * itself calls revealSide for zero counts. The revealed checks then only recurse into
     * neighbours the click did not mark. Border cases mirror those of countVal.
     */
    public void revealSide(int pos){
        int val=countVal(pos);
        if(val!=0){
            return;
        }
        if(pos==0){ //Cas particulaire coin haut gauche
            // A neighbour already revealed is disabled, so doClick fires no action for it and
            // revealRestant is not decremented twice.
            btn.get(pos+1).doClick();
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur+1).doClick();
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur+1]) revealSide(pos+longueur+1);
        }
        else if(pos == longueur-1){ //Cas particulaire coin haut droit
            btn.get(pos-1).doClick();
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur-1).doClick();
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur-1]) revealSide(pos+longueur-1);
        }
        else if(pos == (longueur*hauteur)-longueur){ //coin bas gauche
            btn.get(pos+1).doClick();
            btn.get(pos-longueur).doClick();
            btn.get(pos-longueur+1).doClick();
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos-longueur+1]) revealSide(pos-longueur+1);
        }
        else if(pos == (longueur*hauteur)-1){ //coin bas droit
            btn.get(pos-1).doClick();
            btn.get(pos-longueur).doClick();
            btn.get(pos-longueur-1).doClick();
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos-longueur-1]) revealSide(pos-longueur-1);
        }
        else if(pos < longueur && pos>0){ //top bord
            btn.get(pos+1).doClick();
            btn.get(pos-1).doClick();
            btn.get(pos+longueur-1).doClick();
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur+1).doClick();
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur+1]) revealSide(pos+longueur+1);
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos+longueur-1]) revealSide(pos+longueur-1);
        }
        else if(pos%longueur==0){ //bord gauche
            btn.get(pos+1).doClick();
            btn.get(pos-longueur+1).doClick();
            btn.get(pos-longueur).doClick();
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur+1).doClick();
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos-longueur+1]) revealSide(pos-longueur+1);
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur+1]) revealSide(pos+longueur+1);
        }
        else if(pos> (longueur*hauteur)-longueur && pos<(longueur*hauteur)){ //bas bord
            btn.get(pos+1).doClick();
            btn.get(pos-longueur+1).doClick();
            btn.get(pos-longueur).doClick();
            btn.get(pos-1).doClick();
            btn.get(pos-longueur-1).doClick();
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos-longueur+1]) revealSide(pos-longueur+1);
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos-longueur-1]) revealSide(pos-longueur-1);            
        }
        else if(pos%longueur==longueur-1){ //bord droit
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur-1).doClick();
            btn.get(pos-longueur).doClick();
            btn.get(pos-1).doClick();
            btn.get(pos-longueur-1).doClick();
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur-1]) revealSide(pos+longueur-1);
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos-longueur-1]) revealSide(pos-longueur-1);
        } 
        else{
            btn.get(pos-longueur).doClick();
            btn.get(pos-longueur-1).doClick();
            btn.get(pos-longueur+1).doClick();
            btn.get(pos-1).doClick();
            btn.get(pos+1).doClick();
            btn.get(pos+longueur).doClick();
            btn.get(pos+longueur+1).doClick();
            btn.get(pos+longueur-1).doClick();
            if(!revealed[pos-longueur]) revealSide(pos-longueur);
            if(!revealed[pos-longueur-1]) revealSide(pos-longueur-1);
            if(!revealed[pos-longueur+1]) revealSide(pos-longueur+1);
            if(!revealed[pos-1]) revealSide(pos-1);
            if(!revealed[pos+1]) revealSide(pos+1);
            if(!revealed[pos+longueur-1]) revealSide(pos+longueur-1);        
            if(!revealed[pos+longueur]) revealSide(pos+longueur);
            if(!revealed[pos+longueur+1]) revealSide(pos+longueur+1);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // Level buttons are checked first; for them btn.indexOf returns -1, which is then unused.
        if(e.getSource() instanceof JButton){
            JButton caseChoisie = (JButton) e.getSource();
            int index = btn.indexOf(caseChoisie);
            if(e.getSource() == level[0]){
                // The current frame is disposed and a fresh one built, so no game state carries
                // over.
                this.dispose();
                Demineur newF=new Demineur(10,10,10);
                newF.setVisible(true);
            }else if(e.getSource() == level[1]){
                this.dispose();
                Demineur newF=new Demineur(40,15,17);
                newF.setVisible(true);
            }else if(e.getSource() == level[2]){
                this.dispose();
                // Difficile: 100 bombs on 18 rows of 32 cells, 476 of them safe.
                Demineur newF=new Demineur(100,18,32);
                newF.setVisible(true);
            }else{
                // The game ends at the first bomb or once every safe cell is revealed: a bomb
                // clicked after that changes nothing.
                if(placeBomb.contains(index)){
                    if(!isLose && revealRestant>0) gameOver();
                }else if(!isLose){
                    // Printed for every reveal, including those made through revealSide.
                    System.out.println("Position :"+index);
                    int val = countVal(index);
                    setIcon(val, index);
                    // Marked before revealSide runs so its recursive checks skip this cell.
                    revealed[index]=true;
                    revealRestant--;
                    // Only safe cells decrement this counter, so 0 means every non-bomb cell has
                    // been revealed. Tested before revealSide, so that only the click that reveals
                    // the last cell shows it, not every click of the flood fill that led to it.
                    if(revealRestant==0){
                        System.out.println("GAGNE");
                        JOptionPane.showMessageDialog(this, "GAGNÉ");
                    }
                    if(val==0){ //désactive toutes les cases vides connexe
                        revealSide(index);               
                    }
                }
            } 
        }
    }

    /**
     * Shows an explosion icon on each bomb position, then waits on the modal dialog; isLose is set
     * after it closes, and from then on actionPerformed ignores every cell click while the buttons
     * stay enabled.
     */
    public void gameOver(){
        for(int i=0;i<nbBomb;i++){
            int posB=placeBomb.get(i);
            btn.get(posB).setIcon(new ImageIcon(getClass().getResource("/img/explosion.png")));
        }
        System.out.println("GAME OVER");
        JOptionPane.showMessageDialog(this, "GAME OVER");
        isLose=true;
    }  

    /**
     * Only mouseReleased acts; the other MouseListener callbacks are empty.
     */
    @Override
    public void mousePressed(MouseEvent e) {} 

    /**
     * A right-button release puts a flag icon on the button. The flag is only visual: placeBomb
     * and revealed are untouched, so a left click on a flagged cell still reveals it or ends the
     * game.
     */
    public void mouseReleased(MouseEvent e) {
        if(SwingUtilities.isRightMouseButton(e)){
            if(e.getSource() instanceof JButton){
                JButton caseChoisie = (JButton) e.getSource();
                caseChoisie.setIcon(new ImageIcon(getClass().getResource("/img/flag_demineur.png")));
            }  
        }  
    } 

    public void mouseExited(MouseEvent e) {} 

    public void mouseEntered(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) {} 
}
