-- 菜单访问统计(SsoFilter)：每用户、每菜单、每天一行。create schema 只为H2替身库建出seashell
create schema seashell;
create table seashell.intra_visit_log (
  user_id      varchar2(64),
  user_code    varchar2(64),
  user_name    varchar2(200),
  menu_code    varchar2(64),
  visit_count  number(10) default 1,
  visit_time   date default sysdate,
  update_time  date
);
