package club.pritetro.lina.web.jsr380.group;

/* 
 * insert and save group.
 */
public interface Insert { }
