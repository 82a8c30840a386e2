/*
 * Plays the game through its Swing interface: Main opens the frame, clicks run on the event
 * thread, and the modal message boxes are answered from the test thread. The shared helpers find
 * the cell buttons, read the private bomb list by reflection, and recompute neighbour counts and
 * empty regions independently, so each expectation is derived from the board rather than fixed in
 * advance. Every test leaves its frames to the AfterEach method, which disposes them so the next
 * test sees exactly one showing board.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game as a person does: Main opens the frame, clicks arrive on the event thread and the
 * message dialogs are closed with their OK button. Only the bomb positions are read from the
 * private field.
 */
class DemineurTest {

    @AfterEach
    void fermer() throws Exception {
        // Disposal runs on the event thread so it cannot race with clicks still being processed.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) f.dispose();
        });
    }

    @Test
    void mainOuvreLaGrille() throws Exception {
        Demineur jeu = lancer();
        assertEquals("Démineur", jeu.getTitle());
        assertEquals(100, cases(jeu).size());
        List<String> niveaux = new ArrayList<>();
        // Level buttons carry text while cells have none, which is how they are told apart.
        for (JButton b : boutons(jeu)) if (!b.getText().isEmpty()) niveaux.add(b.getText());
        assertEquals(List.of("Facile", "Moyen", "Difficile"), niveaux);
    }

    @Test
    void uneCaseSureMontreLeNombreDeBombesAutour() throws Exception {
        Demineur jeu = lancer();
        List<JButton> cases = cases(jeu);
        // The chosen cell is safe but has at least one bomb next to it, so a click must reveal
        // that cell alone.
        int pos = caseNumerotee(jeu);
        // For example, two bombs around the cell give "/img/val/2.png".
        String icone = "/img/val/" + autour(bombes(jeu), pos, 10, 10) + ".png";
        // The second pass checks that clicking a cell already revealed shows no message and
        // changes nothing.
        for (int fois = 0; fois < 2; fois++) {
            assertEquals(List.of(), cliquer(() -> cases.get(pos).doClick()));
            assertFalse(cases.get(pos).isEnabled());
            assertTrue(icone(cases.get(pos)).endsWith(icone), icone(cases.get(pos)));
            assertEquals(Set.of(pos), revelees(cases));
        }
    }

    @Test
    void uneCaseVideOuvreToutSonCoinEtSaBordure() throws Exception {
        Demineur jeu = lancerAvecCoinVide();
        List<JButton> cases = cases(jeu);
        List<Integer> bombes = bombes(jeu);
        int pos = coinVide(bombes);
        // The expected reveal is the empty region plus every neighbour of each of its cells, which
        // are the numbered border; for an empty cell 0 this adds 1, 10 and 11.
        Set<Integer> attendu = new HashSet<>();
        for (int vide : coin(bombes, pos)) {
            attendu.add(vide);
            attendu.addAll(voisins(vide, 10, 10));
        }
        cliquer(() -> cases.get(pos).doClick());
        assertEquals(attendu, revelees(cases));
        for (int i : attendu) {
            assertTrue(icone(cases.get(i)).endsWith("/img/val/" + autour(bombes, i, 10, 10) + ".png"));
        }
    }

    @Test
    void uneBombeFinitLaPartie() throws Exception {
        Demineur jeu = lancer();
        List<JButton> cases = cases(jeu);
        List<Integer> bombes = bombes(jeu);
        assertEquals(List.of("GAME OVER"), cliquer(() -> cases.get(bombes.get(0)).doClick()));
        // Every bomb must show the explosion image, not just the one clicked.
        for (int b : bombes) assertTrue(icone(cases.get(b)).endsWith("/img/explosion.png"));
        int sure = caseNumerotee(jeu);
        // After game over, a safe cell and a second bomb must give no message and stay hidden;
        // bombes.get(1) needs at least two bombs.
        assertEquals(List.of(), cliquer(() -> {
            cases.get(sure).doClick();
            cases.get(bombes.get(1)).doClick();
        }));
        assertTrue(cases.get(sure).isEnabled());
        assertNull(cases.get(sure).getIcon());
    }

    /** The last safe cell is reached by a flood fill, as it often is in play. */
    @Test
    void laDerniereCaseSureGagneUneFois() throws Exception {
        Demineur jeu = lancerAvecCoinVide();
        List<JButton> cases = cases(jeu);
        List<Integer> bombes = bombes(jeu);
        int pos = coinVide(bombes);
        Set<Integer> dernieres = coin(bombes, pos);
        List<Integer> ordre = new ArrayList<>();
        // Every safe cell outside the empty region is clicked first, then pos last, so the flood
        // fill reveals the final safe cells.
        for (int i = 0; i < 100; i++) if (!bombes.contains(i) && !dernieres.contains(i)) ordre.add(i);
        ordre.add(pos);
        // Exactly one win message is expected, even though the fill reveals several cells at once.
        assertEquals(List.of("GAGNÉ"), cliquer(() -> {
            for (int i : ordre) cases.get(i).doClick();
        }));
        assertEquals(100 - bombes.size(), revelees(cases).size());
        // Once won, even a bomb click must stay silent.
        assertEquals(List.of(), cliquer(() -> cases.get(bombes.get(0)).doClick()));
    }

    @Test
    void unClicDroitPoseUnDrapeau() throws Exception {
        Demineur jeu = lancer();
        JButton c = cases(jeu).get(caseNumerotee(jeu));
        // doClick only simulates the left button, so a right-button release is built and
        // dispatched by hand.
        cliquer(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0,
                InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3)));
        assertTrue(icone(c).endsWith("/img/flag_demineur.png"));
        assertTrue(c.isEnabled());
        // A left click on a flagged cell still reveals it.
        cliquer(c::doClick);
        assertFalse(c.isEnabled());
        assertTrue(icone(c).contains("/img/val/"));
    }

    @Test
    void lesNiveauxOuvrentUneNouvelleGrille() throws Exception {
        Demineur jeu = lancer();
        // Each row holds the label, rows, columns and bomb count; 18 by 32 gives 576 cells.
        Object[][] niveaux = {{"Facile", 10, 10, 10}, {"Moyen", 15, 17, 40}, {"Difficile", 18, 32, 100}};
        for (Object[] niveau : niveaux) {
            Demineur ancien = jeu;
            JButton bouton = boutons(ancien).stream().filter(b -> b.getText().equals(niveau[0])).findFirst().get();
            cliquer(bouton::doClick);
            // visible asserts that exactly one board is showing, so the old frame must already be
            // hidden.
            jeu = visible();
            assertTrue(jeu != ancien);
            assertFalse(ancien.isDisplayable());
            GridLayout grille = (GridLayout) cases(jeu).get(0).getParent().getLayout();
            assertEquals(niveau[1], grille.getRows());
            assertEquals(niveau[2], grille.getColumns());
            assertEquals((int) niveau[1] * (int) niveau[2], cases(jeu).size());
            // The set removes repeats, so duplicate bomb positions would lower the count.
            assertEquals(niveau[3], new HashSet<>(bombes(jeu)).size());
        }
    }

    /** Corners, every edge and the inside, on 4 rows of 5 columns, over many random boards. */
    @Test
    void countValCompteLesBombesVoisinesDansLaGrille() throws Exception {
        for (int essai = 0; essai < 50; essai++) {
            // The 4 and 5 match the rows and columns passed to autour below.
            Demineur jeu = new Demineur(10, 4, 5);
            List<Integer> bombes = bombes(jeu);
            for (int pos = 0; pos < 20; pos++) {
                assertEquals(autour(bombes, pos, 4, 5), jeu.countVal(pos), "case " + pos + ", bombes " + bombes);
            }
            jeu.dispose();
        }
    }

    private static Demineur lancer() {
        Main.main(new String[0]);
        return visible();
    }

    private static Demineur lancerAvecCoinVide() throws Exception {
        // Random boards are reopened until one has an empty region of at least two cells.
        while (true) {
            Demineur jeu = lancer();
            if (coinVide(bombes(jeu)) >= 0) return jeu;
            jeu.dispose();
        }
    }

    private static Demineur visible() {
        List<Demineur> visibles = new ArrayList<>();
        for (Frame f : Frame.getFrames()) if (f instanceof Demineur d && d.isShowing()) visibles.add(d);
        assertEquals(1, visibles.size());
        return visibles.get(0);
    }

    /** Runs the clicks on the event thread, closes each message with OK, and returns the messages. */
    private static List<String> cliquer(Runnable clics) throws Exception {
        List<String> messages = new ArrayList<>();
        Throwable[] erreur = new Throwable[1];
        CountDownLatch fini = new CountDownLatch(1);
        // The clicks run through invokeLater because a message box blocks the event thread inside
        // the click while the test thread must stay free to close it.
        SwingUtilities.invokeLater(() -> {
            try {
                clics.run();
            } catch (Throwable t) {
                erreur[0] = t;
            } finally {
                fini.countDown();
            }
        });
        // Every 20 ms the test thread looks for showing dialogs; invokeAndWait still runs because
        // a modal dialog pumps events while it blocks.
        while (!fini.await(20, TimeUnit.MILLISECONDS)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing()) {
                        // The option pane is taken as the first component of the dialog's content
                        // pane, and its first button is OK.
                        JOptionPane options = (JOptionPane) d.getContentPane().getComponent(0);
                        messages.add((String) options.getMessage());
                        boutons(options).get(0).doClick();
                    }
                }
            });
        }
        // Failures on the event thread are rethrown here so the test fails instead of hanging or
        // passing.
        if (erreur[0] != null) throw new AssertionError(erreur[0]);
        return messages;
    }

    private static List<JButton> boutons(Container c) {
        List<JButton> boutons = new ArrayList<>();
        // Depth-first, so buttons come out in the order of their containers.
        for (Component k : c.getComponents()) {
            if (k instanceof JButton b) boutons.add(b);
            else if (k instanceof Container sous) boutons.addAll(boutons(sous));
        }
        return boutons;
    }

    private static List<JButton> cases(Demineur jeu) {
        // The tests treat each cell's index in this list as its board position, row times columns
        // plus column.
        return boutons(jeu.getContentPane()).stream().filter(b -> b.getText().isEmpty()).toList();
    }

    private static Set<Integer> revelees(List<JButton> cases) {
        Set<Integer> revelees = new HashSet<>();
        // A revealed cell is a disabled button.
        for (int i = 0; i < cases.size(); i++) if (!cases.get(i).isEnabled()) revelees.add(i);
        return revelees;
    }

    private static String icone(JButton b) {
        // The tests compare the end of this description with an image path.
        return ((ImageIcon) b.getIcon()).getDescription();
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> bombes(Demineur jeu) throws Exception {
        // The private field is read directly; the tests use its list as the game's bomb positions.
        Field champ = Demineur.class.getDeclaredField("placeBomb");
        champ.setAccessible(true);
        return (List<Integer>) champ.get(jeu);
    }

    private static List<Integer> voisins(int pos, int haut, int lon) {
        List<Integer> voisins = new ArrayList<>();
        // Row is pos / lon and column pos % lon; on 4 rows of 5, pos 15 is row 3, column 0, with
        // neighbours 10, 11 and 16.
        for (int l = pos / lon - 1; l <= pos / lon + 1; l++) {
            for (int c = pos % lon - 1; c <= pos % lon + 1; c++) {
                // The bounds checks drop cells off the board, and the cell itself is excluded.
                if (l >= 0 && l < haut && c >= 0 && c < lon && l * lon + c != pos) voisins.add(l * lon + c);
            }
        }
        return voisins;
    }

    private static int autour(List<Integer> bombes, int pos, int haut, int lon) {
        int n = 0;
        // The count is the number of neighbours that appear in the bomb list.
        for (int v : voisins(pos, haut, lon)) if (bombes.contains(v)) n++;
        return n;
    }

    /** A safe cell of the 10x10 board with bombs around it. */
    private static int caseNumerotee(Demineur jeu) throws Exception {
        List<Integer> bombes = bombes(jeu);
        int pos = 0;
        while (bombes.contains(pos) || autour(bombes, pos, 10, 10) == 0) pos++;
        return pos;
    }

    /** A safe cell of the 10x10 board with no bomb around it and an empty neighbour, or -1. */
    private static int coinVide(List<Integer> bombes) {
        for (int pos = 0; pos < 100; pos++) {
            // A size above 1 means the empty cell has at least one empty neighbour, so a click on
            // it must spread.
            if (!bombes.contains(pos) && coin(bombes, pos).size() > 1) return pos;
        }
        return -1;
    }

    /** The connected cells with no bomb around them that pos belongs to, on the 10x10 board. */
    private static Set<Integer> coin(List<Integer> bombes, int pos) {
        Set<Integer> coin = new HashSet<>();
        Deque<Integer> aVoir = new ArrayDeque<>(List.of(pos));
        while (!aVoir.isEmpty()) {
            int p = aVoir.pop();
            // Numbered and bomb cells are never added or expanded, so the region stops at them;
            // add returning false stops revisits, and a start cell that is not empty yields an
            // empty set.
            if (!bombes.contains(p) && autour(bombes, p, 10, 10) == 0 && coin.add(p)) aVoir.addAll(voisins(p, 10, 10));
        }
        return coin;
    }
}
