/*
 * Launch activity class for this package; it adds nothing and takes all behaviour from
 * MainActivity.
 */
package com.lornevo.nightinopera;

import com.solvito.MainActivity;

public class Main extends MainActivity
{

}
