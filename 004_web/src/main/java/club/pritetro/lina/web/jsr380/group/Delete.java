package club.pritetro.lina.web.jsr380.group;

/* 
 * delete group.
 */
public interface Delete { }
