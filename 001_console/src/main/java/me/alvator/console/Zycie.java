/*
 * When an AWT action event fires, this listener sets the stored player's health to the level fixed
 * at construction.
 */
package me.alvator.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.bukkit.entity.Player;

public class Zycie implements ActionListener {

int lvl;
Player gracz;

public Zycie(int level, Player player) {
	lvl = level;
	gracz = player;
}

@Override
public void actionPerformed(ActionEvent event) {
	gracz.setHealth(lvl);
}
	

}
