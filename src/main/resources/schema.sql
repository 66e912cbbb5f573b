create table users (uid text primary key, name text);
create table follows (uid1 text references users, uid2 text references users, primary key (uid1, uid2));
create sequence posti;
create table post (postid integer primary key, uid text references users, post_time timestamp, text text);
